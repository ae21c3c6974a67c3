/*
 * Stand-in for the runtime's ActivityWrapper: loads a layout resource into the activity, binds each view
 * that has an id to the module's field _<id>, and raises the view's events under its tag, or else its id.
 */
package anywheresoftware.b4a.objects;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;

public class ActivityWrapper {
    private BA ba;

    public ActivityWrapper(BA ba, String eventName) {
        this.ba = ba;
    }

    public void reinitializeForShell(BA ba, String eventName) {
        this.ba = ba;
    }

    /**
     * B4A's LoadLayout reads a designer layout file (.bal) from the assets, while this stub
     * inflates the Android layout resource of that name and raises view events under each view's
     * tag or id instead of the event names set in the designer.
     */
    public void LoadLayout(String layoutFile, BA ba) throws Exception {
        int id = ba.activity.getResources().getIdentifier(layoutFile, "layout", ba.activity.getPackageName());
        View root = LayoutInflater.from(ba.activity).inflate(id, ba.vg, false);
        ba.vg.addView(root, new BALayout.LayoutParams(0, 0, -1, -1));
        bind(ba, root);
    }

    private static void bind(BA ba, View v) throws Exception {
        if (v.getId() != View.NO_ID) {
            String name = v.getResources().getResourceEntryName(v.getId());
            try {
                Field f = ba.activity.getClass().getField("_" + name);
                ViewWrapper<View> w = (ViewWrapper<View>) f.get(ba.activity);
                if (w == null) {
                    w = (ViewWrapper<View>) f.getType().getDeclaredConstructor().newInstance();
                    f.set(ba.activity, w);
                }
                w.setObject(v);
            } catch (NoSuchFieldException e) {
                // a view the module does not name
            }
            raiseEvents(ba, v, (v.getTag() != null ? v.getTag().toString() : name).toLowerCase(BA.cul));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                bind(ba, ((ViewGroup) v).getChildAt(i));
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private static void raiseEvents(BA ba, View v, String event) {
        if (ba.subExists(event + "_click")) {
            v.setOnClickListener(view -> ba.raiseEvent(view, event + "_click"));
        }
        if (ba.subExists(event + "_longclick")) {
            v.setOnLongClickListener(view -> {
                ba.raiseEvent(view, event + "_longclick");
                return true;
            });
        }
        if (ba.subExists(event + "_down") || ba.subExists(event + "_up")) {
            v.setOnTouchListener((view, me) -> {
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    ba.raiseEvent(view, event + "_down");
                } else if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL) {
                    ba.raiseEvent(view, event + "_up");
                }
                return false;
            });
        }
    }

    public void AddView(View view, int left, int top, int width, int height) {
        ba.vg.addView(view, new BALayout.LayoutParams(left, top, width, height));
    }

    public void OpenMenu() {
        ba.activity.openOptionsMenu();
    }
}
