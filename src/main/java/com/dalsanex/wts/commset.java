/*
 * Runs one Android screen of a B4A app. It builds the B4A runtime objects, forwards Android
 * lifecycle, menu and key callbacks to processBA as named events, and keeps the static mostCurrent
 * pointing at the live instance. onCreate sets the layout and polls until the layout has a width;
 * only then are activityBA, the globals and the create and resume events set up. The underscore
 * methods hold the screen's logic: they load the commscreen layout and show the saved display name
 * and server IP. The button saves both values and asks pttser to run update_userdisc.
 */
package com.dalsanex.wts;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.Msgbox;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.ButtonWrapper;
import anywheresoftware.b4a.objects.EditTextWrapper;
import anywheresoftware.b4a.objects.LabelWrapper;
import anywheresoftware.b4a.objects.ViewWrapper;
import anywheresoftware.b4a.objects.preferenceactivity;
import anywheresoftware.b4a.samples.httputils2.httputils2service;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class commset extends Activity implements B4AActivity {
    public static commset mostCurrent;
    /**
     * Set once WaitForLayout has handled the first layout. onCreate clears it for each new
     * instance, so polling starts again.
     */
    static boolean afterFirstLayout;
    /**
     * Stays true until the first activity_create in this process has been raised. It decides
     * whether onCreate builds processBA, and it is passed to the create handler.
     */
    static boolean isFirst = true;
    private static boolean processGlobalsRun = false;
    public static final boolean fullScreen = false;
    public static final boolean includeTitle = false;
    public static BA processBA;
    /**
     * Process-wide server settings, written by _button1_click, loadSettings, resetSettings and
     * _process_globals.
     */
    public static String serverIp = "";
    public static String serverPort = "";
    BALayout layout;
    /**
     * Weak reference to an instance that paused without finishing. A later non-first onCreate
     * finishes it, so only one commset stays alive.
     */
    public static WeakReference<Activity> previousOne;
    ActivityWrapper _activity;
    ArrayList<B4AMenuItem> menuItems;
    BA activityBA;
    public Common __c = null;
    public preferenceactivity.PreferenceManager _pref_setting_manager = null;
    public EditTextWrapper _serverip = null;
    public ButtonWrapper _button1 = null;
    public LabelWrapper _label2 = null;
    public EditTextWrapper _display_name = null;
    public httputils2service _httpservice = null;
    public main _main = null;
    public pttser _pttser = null;
    public about _about = null;
    public options _options = null;
    public gpsloc _gpsloc = null;
    public helpinfo _helpinfo = null;
    public sign_up _sign_up = null;
    public userslist _userslist = null;
    public commselect _commselect = null;
    /**
     * Cached subExists results, looked up on the first key event so that later events skip the
     * lookup.
     */
    private Boolean onKeySubExist = null;
    private Boolean onKeyUpSubExist = null;

    private static class WaitForLayout implements Runnable {
        private WaitForLayout() {
        }

        public void run() {
            // Stops if the layout is already handled or no instance is current. While the layout
            // width is still 0, it reposts itself every 5 ms.
            if (commset.afterFirstLayout || commset.mostCurrent == null) {
                return;
            }
            if (commset.mostCurrent.layout.getWidth() == 0) {
                BA.handler.postDelayed(this, 5);
                return;
            }
            // Pins the layout params to the measured size of the first layout.
            commset.mostCurrent.layout.getLayoutParams().height = commset.mostCurrent.layout.getHeight();
            commset.mostCurrent.layout.getLayoutParams().width = commset.mostCurrent.layout.getWidth();
            commset.afterFirstLayout = true;
            commset.mostCurrent.afterFirstLayout();
        }
    }

    private void afterFirstLayout() {
        // Only the current instance continues. A stale instance whose poll finished late does
        // nothing.
        if (mostCurrent == this) {
            this.activityBA = new BA(this, this.layout, processBA, "", "com.dalsanex.wts.commset");
            // Publishes the new activityBA to the shared process state that onCreate cleared.
            processBA.sharedProcessBA.activityBA = new WeakReference<>(this.activityBA);
            ViewWrapper.lastId = 0;
            this._activity = new ActivityWrapper(this.activityBA, "activity");
            Msgbox.isDismissing = false;
            // In shell mode, SHELL is raised only on the first creation. CREATE then hands the
            // runtime objects over, and the wrapper is reinitialized for the shell.
            if (BA.isShellModeRuntimeCheck(processBA)) {
                if (isFirst) {
                    processBA.raiseEvent2(null, true, "SHELL", false);
                }
                processBA.raiseEvent2(null, true, "CREATE", true, "com.dalsanex.wts.commset", processBA, this.activityBA, this._activity, Common.Density, mostCurrent);
                this._activity.reinitializeForShell(this.activityBA, "activity");
            }
            // Process globals run before activity globals, and both run before activity_create, so
            // the create handler finds the wrappers already built.
            initializeProcessGlobals();
            initializeGlobals();
            BA.LogInfo("** Activity (commset) Create, isFirst = " + isFirst + " **");
            processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
            isFirst = false;
            // The create handler can pause this instance or start another one, which clears or
            // replaces mostCurrent; in that case resume is skipped.
            if (mostCurrent != this) {
                return;
            }
            processBA.setActivityPaused(false);
            BA.LogInfo("** Activity (commset) Resume **");
            processBA.raiseEvent(null, "activity_resume");
            // On Honeycomb and later the options menu is rebuilt, so items added during create
            // appear. The call goes through reflection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    Activity.class.getMethod("invalidateOptionsMenu").invoke(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override // anywheresoftware.b4a.B4AActivity
    public void addMenuItem(B4AMenuItem item) {
        // The list is made lazily. While it is still null, onCreateOptionsMenu returns false and
        // no menu is shown.
        if (this.menuItems == null) {
            this.menuItems = new ArrayList<>();
        }
        this.menuItems.add(item);
    }

    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first creation in the process builds processBA and loads the handler subs. Later
        // creations finish an earlier paused instance that is not this one.
        if (isFirst) {
            processBA = new BA(getApplicationContext(), null, null, "", "com.dalsanex.wts.commset");
            processBA.loadHtSubs(getClass());
            BALayout.setDeviceScale(getApplicationContext().getResources().getDisplayMetrics().density);
        } else if (previousOne != null) {
            Activity p = previousOne.get();
            if (p != null && p != this) {
                BA.LogInfo("Killing previous instance (commset).");
                p.finish();
            }
        }
        // requestFeature must run before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mostCurrent = this;
        // Cleared here until afterFirstLayout publishes the new activityBA.
        processBA.sharedProcessBA.activityBA = null;
        this.layout = new BALayout(this);
        setContentView(this.layout);
        afterFirstLayout = false;
        // Starts the 5 ms polling that leads to afterFirstLayout.
        BA.handler.postDelayed(new WaitForLayout(), 5L);
    }

    @Override // anywheresoftware.b4a.B4AActivity
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        super.onCreateOptionsMenu(menu);
        if (this.menuItems != null) {
            Iterator<B4AMenuItem> iterator = this.menuItems.iterator();
            while (iterator.hasNext()) {
                B4AMenuItem bmi = iterator.next();
                MenuItem mi = menu.add(bmi.title);
                if (bmi.drawable != null) {
                    mi.setIcon(bmi.drawable);
                }
                // Below Honeycomb only a click listener is set. On later versions, items marked
                // addToBar also ask through reflection to show as an action when there is room.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    // Event names are lowercased with BA.cul, so an item whose eventName is Save
                    // raises save_click.
                    mi.setOnMenuItemClickListener(new B4AMenuItemsClickListener(bmi.eventName.toLowerCase(BA.cul)));
                } else {
                    if (bmi.addToBar) {
                        try {
                            MenuItem.class.getMethod("setShowAsAction", int.class).invoke(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    mi.setOnMenuItemClickListener(new B4AMenuItemsClickListener(bmi.eventName.toLowerCase(BA.cul)));
                }
            }
            result = true;
        }
        return result;
    }

    private class B4AMenuItemsClickListener implements MenuItem.OnMenuItemClickListener {
        private final String eventName;

        public B4AMenuItemsClickListener(String eventName) {
            this.eventName = eventName;
        }

        @Override // android.view.MenuItem.OnMenuItemClickListener
        public boolean onMenuItemClick(MenuItem item) {
            // The item's title is passed as the sender of the click event.
            commset.processBA.raiseEvent(item.getTitle(), this.eventName + "_click");
            return true;
        }
    }

    @Override // android.app.Activity, android.view.Window.Callback
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (processBA.subExists("activity_windowfocuschanged")) {
            processBA.raiseEvent2(null, true, "activity_windowfocuschanged", false, hasFocus);
        }
    }

    public static Class<?> getObject() {
        return commset.class;
    }

    @Override // android.app.Activity
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.onKeySubExist == null) {
            this.onKeySubExist = processBA.subExists("activity_keypress");
        }
        if (this.onKeySubExist) {
            // On API 18 and later, the back key is handled on a posted Runnable and always
            // consumed here; the handler may then finish the activity. Other keys, and back on
            // older APIs, are handled at once and fall through to Android when runDirectly returns
            // false.
            if (keyCode != KeyEvent.KEYCODE_BACK || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (new HandleKeyDelayed().runDirectly(keyCode)) {
                    return true;
                }
            } else {
                HandleKeyDelayed hk = new HandleKeyDelayed();
                hk.keyCode = keyCode;
                BA.handler.post(hk);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override // android.app.Activity
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.onKeyUpSubExist == null) {
            this.onKeyUpSubExist = processBA.subExists("activity_keyup");
        }
        if (this.onKeyUpSubExist) {
            Boolean res = (Boolean) processBA.raiseEvent2(this._activity, false, "activity_keyup", false, keyCode);
            // A null or true result consumes the key, and only false passes it on to Android.
            if (res == null || res) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override // anywheresoftware.b4a.B4AActivity
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override // android.app.Activity
    public void onPause() {
        super.onPause();
        // _activity stays null until afterFirstLayout runs, so a pause before that raises nothing.
        if (this._activity != null) {
            Msgbox.dismiss(true);
            BA.LogInfo("** Activity (commset) Pause, UserClosed = " + this.activityBA.activity.isFinishing() + " **");
            processBA.raiseEvent2(this._activity, true, "activity_pause", false, this.activityBA.activity.isFinishing());
            processBA.setActivityPaused(true);
            mostCurrent = null;
            // A pause that is not finishing keeps this instance as previousOne, so the next
            // onCreate can finish it.
            if (!this.activityBA.activity.isFinishing()) {
                previousOne = new WeakReference<>(this);
            }
            Msgbox.isDismissing = false;
        }
    }

    @Override // android.app.Activity
    public void onDestroy() {
        super.onDestroy();
        // Any destroy drops the weak reference, even one that points to another instance.
        previousOne = null;
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        mostCurrent = this;
        Msgbox.isDismissing = false;
        // activityBA is still null on the first resume after onCreate. That resume is raised by
        // afterFirstLayout instead, so it is not raised twice.
        if (this.activityBA != null) {
            ResumeMessage rm = new ResumeMessage(mostCurrent);
            BA.handler.post(rm);
        }
    }

    private static class ResumeMessage implements Runnable {
        private final WeakReference<Activity> activity;

        public ResumeMessage(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override // java.lang.Runnable
        public void run() {
            // Raises resume only if the instance that posted this message is still current when it
            // runs. A pause in between clears mostCurrent, and the message then does nothing.
            if (commset.mostCurrent != null && commset.mostCurrent == this.activity.get()) {
                commset.processBA.setActivityPaused(false);
                BA.LogInfo("** Activity (commset) Resume **");
                commset.processBA.raiseEvent(commset.mostCurrent._activity, "activity_resume", (Object[]) null);
            }
        }
    }

    @Override // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to processBA without calling super.
        processBA.onActivityResult(requestCode, resultCode, data);
    }

    private class HandleKeyDelayed implements Runnable {
        int keyCode;

        private HandleKeyDelayed() {
        }

        @Override // java.lang.Runnable
        public void run() {
            runDirectly(this.keyCode);
        }

        public boolean runDirectly(int keyCode) {
            Boolean res = (Boolean) commset.processBA.raiseEvent2(commset.this._activity, false, "activity_keypress", false, keyCode);
            // Only an explicit false from activity_keypress releases the key. In that case back
            // finishes the activity and still counts as handled, while any other key returns
            // false. A null or true result consumes the key.
            if (res != null && !res) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    commset.this.finish();
                    return true;
                }
                return false;
            }
            return true;
        }
    }

    private static void initializeGlobals() {
        processBA.raiseEvent2(null, true, "globals", false, (Object[]) null);
    }

    public static void initializeProcessGlobals() {
        try {
            // Finds the main class of this app's package by reflection and calls its static
            // initializeProcessGlobals. Any failure, such as a missing class or method, is
            // rethrown unchecked.
            Class.forName(BA.applicationContext.getPackageName() + ".main").getMethod("initializeProcessGlobals").invoke(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String _activity_create(boolean _firsttime) throws Exception {
        // Runs with the wrappers that _globals built. The layout loads first, then the stored
        // display_name and server_ip are shown.
        mostCurrent._activity.LoadLayout("commscreen", mostCurrent.activityBA);
        mostCurrent._display_name.setText(mostCurrent._pref_setting_manager.GetString("display_name"));
        mostCurrent._serverip.setText(mostCurrent._pref_setting_manager.GetString("server_ip"));
        return "";
    }

    public static String _activity_pause(boolean _userclosed) throws Exception {
        return "";
    }

    public static String _activity_resume() throws Exception {
        return "";
    }

    public static String _button1_click() throws Exception {
        // Updates the shared serverIp at once and saves both fields. It then asks pttser to run
        // update_userdisc before the toast appears.
        serverIp = mostCurrent._serverip.getText();
        mostCurrent._pref_setting_manager.SetString("server_ip", mostCurrent._serverip.getText());
        mostCurrent._pref_setting_manager.SetString("display_name", mostCurrent._display_name.getText());
        Common.CallSubNew(mostCurrent.activityBA, pttser.getObject(), "update_userdisc");
        Common.ToastMessageShow("Display Name Saved, Server Updated ", true);
        return "";
    }

    public static String _globals() throws Exception {
        mostCurrent._pref_setting_manager = new preferenceactivity.PreferenceManager();
        mostCurrent._serverip = new EditTextWrapper();
        mostCurrent._button1 = new ButtonWrapper();
        mostCurrent._label2 = new LabelWrapper();
        mostCurrent._display_name = new EditTextWrapper();
        return "";
    }

    public static String initSettings() throws Exception {
        // An empty preference store counts as a first run, so defaults are written: the server IP
        // notset and an empty port. Otherwise the saved values are loaded into the statics.
        if (mostCurrent._pref_setting_manager.GetAll().getSize() == 0) {
            resetSettings();
            return "";
        }
        loadSettings();
        return "";
    }

    public static String _process_globals() throws Exception {
        serverIp = BA.__b(new byte[0], 789068);
        // serverPort starts empty until loadSettings or resetSettings sets it.
        serverPort = "";
        return "";
    }

    public static String loadSettings() throws Exception {
        // Reads only server_ip and server_port into the statics. display_name stays in the
        // preferences and is read by _activity_create.
        serverIp = mostCurrent._pref_setting_manager.GetString("server_ip");
        serverPort = mostCurrent._pref_setting_manager.GetString("server_port");
        return "";
    }

    public static String _save() throws Exception {
        // Unlike _button1_click, this saves only the display name before calling update_userdisc
        // in pttser.
        mostCurrent._pref_setting_manager.SetString("display_name", mostCurrent._display_name.getText());
        Common.CallSubNew(mostCurrent.activityBA, pttser.getObject(), "update_userdisc");
        return "";
    }

    public static String resetSettings() throws Exception {
        // The literal notset goes into both the static field and the stored preference.
        serverIp = "notset";
        serverPort = "";
        mostCurrent._pref_setting_manager.SetString("server_ip", serverIp);
        mostCurrent._pref_setting_manager.SetString("server_port", serverPort);
        return "";
    }
}
