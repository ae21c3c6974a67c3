/*
 * Test helpers that stand in for Android around the app. newProcess resets static state between
 * tests, and start and startNext build activities and the service from what the app requested.
 * idle advances the main looper while real time passes, and views and menu read what is on screen.
 */
package com.dalsanex.wts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Android's part, as Robolectric leaves it to its caller: starts the app's screens and its service, runs the main looper. */
public class AppHost {

    /** A new process: the modules' static state as Android would give it, media the device can play, the permissions granted. */
    public static void newProcess() throws Exception {
        // Only these two classes, plus pttser.processBA, get their static fields reset here.
        for (Class<?> c : new Class<?>[] {main.class, commset.class}) {
            set(c, "isFirst", true);
            set(c, "processGlobalsRun", false);
            set(c, "mostCurrent", null);
        }
        pttser.processBA = null;
        // Every media source reports a 200 ms length and no preparation delay, so the shadow
        // player has information for any source the app opens.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField reaches private fields of that class only; the null target works
        // because each field is static.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static SharedPreferences prefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper for that long, in real time too, so that other threads go on meanwhile. */
    public static void idle(long millis) {
        // Steps are 50 ms, so a time that is not a multiple rounds up: 120 runs three steps, 150
        // ms in all.
        for (long t = 0; t < millis; t += 50) {
            sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The slide menu's panel of items. */
    public static ViewGroup menu(main m) throws Exception {
        // _panel is private to slidemenu, so reflection reads it from main's _slidemenu.
        Field f = slidemenu.class.getDeclaredField("_panel");
        f.setAccessible(true);
        return (ViewGroup) f.get(m._slidemenu);
    }

    public static <T extends Activity> T start(Class<T> cls) {
        // setup drives the activity through creation to resumed, and the 100 ms idle then lets
        // posted work run.
        T a = Robolectric.buildActivity(cls).setup().get();
        idle(100);
        return a;
    }

    /** Starts the activity or service that the app asked Android for last; null where it asked for none. */
    public static Object startNext() {
        // Each call takes one request, and activity requests are used up before any service
        // request is looked at.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (i != null && i.getComponent() == null) {
            return i; // a screen of Android's own, such as the location settings: the host has none
        } else if (i != null) {
            Activity a = Robolectric.buildActivity(activityClass(i), i).setup().get();
            idle(100);
            return a;
        }
        i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (i != null) {
            // The service gets created and one start command, so service_create and then
            // service_start run.
            ServiceController<pttser> c = Robolectric.buildService(pttser.class, i).create().startCommand(0, 0);
            return c.get();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent i) {
        try {
            return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The views of the screen with their ids and texts, one a line. */
    public static String views(Activity a) {
        StringBuilder sb = new StringBuilder();
        views(a.getWindow().getDecorView(), "", sb);
        return sb.toString();
    }

    /**
     * Views that are not VISIBLE are skipped with their whole subtree. A line reads like `
     * TextView #stat1 "Ready"`, indented two spaces per level.
     */
    private static void views(View v, String indent, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        sb.append(indent).append(v.getClass().getSimpleName());
        // Ids of zero or less, View.NO_ID among them, have no resource name to look up.
        if (v.getId() > 0) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException e) {
                // an id without a name
            }
        }
        if (v instanceof TextView) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        sb.append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
            }
        }
    }
}
