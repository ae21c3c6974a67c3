/* Stand-in for the runtime's TextViewWrapper: the text of a label, a button or a text field. */
package anywheresoftware.b4a.objects;

import android.widget.TextView;

public class TextViewWrapper<T extends TextView> extends ViewWrapper<T> {

    public void setText(Object text) {
        getObject().setText(String.valueOf(text));
    }

    public String getText() {
        return getObject().getText().toString();
    }
}
