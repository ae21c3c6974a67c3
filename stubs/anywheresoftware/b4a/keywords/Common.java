/* Stand-in for the runtime's keywords (Common): what the app's modules call, on Android's API. */
package anywheresoftware.b4a.keywords;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.BitmapWrapper;
import anywheresoftware.b4a.objects.streams.File;

public class Common {
    public static final boolean True = true;
    public static final boolean False = false;
    public static float Density = 1;
    public static final File File = new File();

    /** A module's class, or its name, as the app names it. */
    private static Class<?> module(Object component) throws ClassNotFoundException {
        if (component instanceof Class) {
            return (Class<?>) component;
        }
        return Class.forName(BA.applicationContext.getPackageName() + "." + String.valueOf(component).toLowerCase(BA.cul));
    }

    private static Intent intent(BA ba, Object component) throws ClassNotFoundException {
        return component instanceof Intent ? (Intent) component : new Intent(ba.context, module(component));
    }

    public static void StartActivity(BA ba, Object activity) throws ClassNotFoundException {
        Intent i = intent(ba, activity);
        if (ba.activity == null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ba.context.startActivity(i);
    }

    public static void StartService(BA ba, Object service) throws ClassNotFoundException {
        ba.context.startService(intent(ba, service));
    }

    public static void StopService(BA ba, Object service) throws ClassNotFoundException {
        ba.context.stopService(intent(ba, service));
    }

    /** Calls the module's sub; a module whose BA is not made yet (a service not started) is not running, and gets no call. */
    public static Object CallSubNew(BA ba, Object component, String sub) throws Exception {
        Class<?> module = module(component);
        try {
            if (module.getField("processBA").get(null) == null) {
                return null;
            }
        } catch (NoSuchFieldException e) {
            // a module without a process BA of its own
        }
        return BA.callSub(module, sub);
    }

    public static int DipToCurrent(int length) {
        return Math.round(length * Density);
    }

    public static BitmapWrapper LoadBitmap(String dir, String fileName) throws IOException {
        Context c = BA.applicationContext;
        try (InputStream in = dir.equals(File.getDirAssets()) ? c.getAssets().open(fileName)
                : new FileInputStream(new java.io.File(dir, fileName))) {
            BitmapWrapper b = new BitmapWrapper();
            b.setObject(BitmapFactory.decodeStream(in));
            return b;
        }
    }

    public static void ToastMessageShow(String message, boolean longDuration) {
        Toast.makeText(BA.applicationContext, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /** Shows the message box; unlike the device's runtime it does not wait for the answer. */
    public static void Msgbox(String message, String title, BA ba) {
        anywheresoftware.b4a.Msgbox.current = new AlertDialog.Builder(ba.activity)
                .setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    public static void Log(String text) {
        android.util.Log.i("app", text);
    }

    /** Ends the app: every activity finishes and every service stops, as when Android ends its process. */
    public static void ExitApplication() {
        BA.finishAll();
    }
}
