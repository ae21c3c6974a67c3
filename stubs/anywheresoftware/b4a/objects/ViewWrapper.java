/* Stand-in for the runtime's ViewWrapper: holds the view that a layout binds to a module's field. */
package anywheresoftware.b4a.objects;

import android.view.View;

public class ViewWrapper<T extends View> {
    public static int lastId;
    private T view;

    public T getObject() {
        return view;
    }

    public void setObject(T view) {
        this.view = view;
    }
}
