/*
 * onCreate stores the new instance in the subclass's static mostCurrent and gives it a BALayout as
 * its content view. It then builds activityBA and _activity and runs
 * main.initializeProcessGlobals, and only after that raises the event. Handlers such as about's
 * can therefore use mostCurrent._activity at once.
 */
package com.dalsanex.wts;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.objects.ActivityWrapper;

/** The shape that the app's plain screens share: each module raises its activity_create through its BA and keeps mostCurrent. */
abstract class screen extends Activity {
    /**
     * Classes created at least once in this process; add returns true only on a class's first
     * creation, which becomes activity_create's first-time flag.
     */
    private static final Set<Class<?>> created = new HashSet<Class<?>>();
    BA activityBA;
    ActivityWrapper _activity;

    private void setMostCurrent(Activity a) {
        try {
            // Each subclass must declare a public static mostCurrent of a type that takes the
            // instance, or onCreate throws.
            getClass().getField("mostCurrent").set(null, a);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMostCurrent(this);
        BALayout layout = new BALayout(this);
        setContentView(layout);
        activityBA = new BA(this, layout, null, "", getClass().getName());
        activityBA.loadHtSubs(getClass());
        _activity = new ActivityWrapper(activityBA, "activity");
        main.initializeProcessGlobals();
        activityBA.raiseEvent2(null, true, "activity_create", false, created.add(getClass()));
    }

    @Override
    public void onResume() {
        super.onResume();
        setMostCurrent(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on pause and restored on resume, so mostCurrent is null while the screen is not
        // in front.
        setMostCurrent(null);
    }
}
