/*
 * Stand-in for the BASIC-to-Android runtime's BA (no registry serves the runtime):
 * a module's event dispatch. Subs are the module's static methods named _<name> in lower case;
 * an event or CallSub reaches them by name, and a missing sub is no error.
 */
package anywheresoftware.b4a;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BA {
    public static final Locale cul = Locale.US;
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static Context applicationContext;
    private static final Map<Class<?>, Map<String, Method>> htSubs = new ConcurrentHashMap<>();
    private static final List<WeakReference<Context>> components = new ArrayList<>();

    public final Context context;
    public final Activity activity;
    public final BALayout vg;
    public final SharedProcessBA sharedProcessBA;
    private Class<?> module;

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface ShortName {
        String value();
    }

    public static class SharedProcessBA {
        public WeakReference<BA> activityBA;
        volatile boolean isActivityPaused;
    }

    public BA(Context context, BALayout vg, BA processBA, String notUsed, String className) {
        this.context = context;
        this.activity = context instanceof Activity ? (Activity) context : null;
        this.vg = vg;
        applicationContext = context.getApplicationContext();
        if (processBA == null) {
            sharedProcessBA = new SharedProcessBA();
        } else {
            sharedProcessBA = processBA.sharedProcessBA;
            module = processBA.module;
        }
        if (activity != null || context instanceof Service) {
            synchronized (components) {
                components.add(new WeakReference<>(context));
            }
        }
    }

    public void loadHtSubs(Class<?> cls) {
        module = cls;
        subs(cls);
    }

    private static Map<String, Method> subs(Class<?> cls) {
        return htSubs.computeIfAbsent(cls, c -> {
            Map<String, Method> m = new HashMap<>();
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().startsWith("_") && Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    m.put(method.getName().substring(1).toLowerCase(cul), method);
                }
            }
            return m;
        });
    }

    /** Calls the module's sub of that name with the arguments; null where the module has no such sub. */
    public static Object callSub(Class<?> cls, String sub, Object... params) {
        Method m = subs(cls).get(sub.toLowerCase(cul));
        if (m == null) {
            return null;
        }
        try {
            return m.invoke(null, params == null ? new Object[0] : params);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public Object raiseEvent(Object sender, String event, Object... params) {
        return raiseEvent2(sender, false, event, false, params);
    }

    /**
     * throwErrorIfMissingSub is ignored in this stub, so a missing sub always gives null, whereas
     * B4A's runtime throws when that flag is true and the sub is missing.
     */
    public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissingSub, Object... params) {
        if (module == null || (sharedProcessBA.isActivityPaused && !allowDuringPause)) {
            return null;
        }
        return callSub(module, event, params);
    }

    public boolean subExists(String sub) {
        return module != null && subs(module).containsKey(sub.toLowerCase(cul));
    }

    public void setActivityPaused(boolean paused) {
        sharedProcessBA.isActivityPaused = paused;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // no module here starts an activity for its result: nothing waits for one
    }

    /** Finishes every activity and stops every service of the app, as the end of its process would. */
    public static void finishAll() {
        synchronized (components) {
            for (WeakReference<Context> ref : components) {
                Context c = ref.get();
                if (c instanceof Activity) {
                    ((Activity) c).finish();
                } else if (c instanceof Service) {
                    ((Service) c).stopSelf();
                }
            }
            components.clear();
        }
    }

    public static boolean isShellModeRuntimeCheck(BA ba) {
        return false;
    }

    public static void LogInfo(String text) {
        Log.i("app", text);
    }

    public static String NumberToString(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    public static String ObjectToString(Object o) {
        return String.valueOf(o);
    }

    public static int switchObjectToInt(Object test, Object... values) {
        for (int i = 0; i < values.length; i++) {
            if (test instanceof Number && values[i] instanceof Number
                    ? ((Number) test).doubleValue() == ((Number) values[i]).doubleValue()
                    : values[i].equals(test)) {
                return i;
            }
        }
        return -1;
    }

    /** The runtime's hidden strings: nothing here decodes them. */
    public static String __b(byte[] data, int key) {
        return "";
    }
}
