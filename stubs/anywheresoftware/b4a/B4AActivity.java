/* Stand-in for the runtime's B4AActivity: what each of the app's activities implements. */
package anywheresoftware.b4a;

public interface B4AActivity {
    void addMenuItem(B4AMenuItem item);
}
