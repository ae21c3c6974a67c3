/* Stand-in for the runtime's HttpUtils2 service module: main runs its process globals; it has none the app uses. */
package anywheresoftware.b4a.samples.httputils2;

public class httputils2service {
    public static String _process_globals() throws Exception {
        return "";
    }
}
