/* Stand-in for the runtime's File keyword: names the folder of the app's assets. */
package anywheresoftware.b4a.objects.streams;

public class File {
    public String getDirAssets() {
        return "AssetsDir";
    }
}
