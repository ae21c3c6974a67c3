/* Stand-in for the runtime's Msgbox: keeps the message box shown, so that a pausing activity can dismiss it. */
package anywheresoftware.b4a;

import android.app.Dialog;

public class Msgbox {
    public static boolean isDismissing;
    public static Dialog current;

    public static void dismiss(boolean includeAsync) {
        if (current != null) {
            isDismissing = true;
            current.dismiss();
            current = null;
        }
    }
}
