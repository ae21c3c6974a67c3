/*
 * Main screen of a push-to-talk app: it relays Android lifecycle, key and menu callbacks as named
 * events through the shared BA runtime, and the static underscore handlers further down receive
 * them. The static mostCurrent points at the live instance, and every handler reaches views,
 * preferences and the pttser service through it. Creation waits until the root layout has a real
 * size, then builds activityBA and raises globals, activity_create and activity_resume in that
 * order. Volume keys and talk buttons start and stop transmission through CallSubNew calls into
 * pttser, gated by its ready, busy and recording flags. A one-second timer copies the service's
 * status onto the labels, and the channel number is kept in preferences under chan_no, wrapping
 * within 1..50.
 */
package com.dalsanex.wts;

import android.app.Activity;
import android.os.Bundle;

import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.samples.httputils2.httputils2service;

import java.lang.ref.WeakReference;

/**
 * The static fields hold process-wide state that outlives any single instance; the instance fields
 * belong to the current screen and are replaced on each creation.
 */
public class main extends Activity implements B4AActivity{
	public static final boolean fullScreen = false;
	public static final boolean includeTitle = true;
    /**
     * Weak reference to an instance that was paused without finishing; the next onCreate finishes
     * it if it is still alive, and the weak reference does not keep that instance in memory.
     */
    public static WeakReference<Activity> previousOne;
    /**
     * True until the first activity_create of this process has been raised; it decides whether
     * processBA is built and is passed to the create handler as FirstTime.
     */
    static boolean isFirst = true;
	/**
	 * Set in onCreate and onResume and cleared in onPause, so it is null while the screen is
	 * paused; the static handlers read every view and service through it.
	 */
	public static main mostCurrent;
	/**
	 * Guard so initializeProcessGlobals runs its body once per process, whichever activity calls
	 * it first.
	 */
	private static boolean processGlobalsRun = false;
	BALayout layout;
	/**
	 * Process-wide event runtime, created only on the first onCreate and reused by later
	 * instances.
	 */
	public static BA processBA;
    /**
     * Per-instance runtime bound to the layout; it stays null until the first layout pass
     * completes.
     */
    BA activityBA;
    ActivityWrapper _activity;
    java.util.ArrayList<B4AMenuItem> menuItems;
    /**
     * Static and reset in each onCreate, so a pending WaitForLayout left over from an older
     * instance stops once the newest one has been laid out.
     */
    static boolean afterFirstLayout;
    /**
     * Cached result of the subExists lookup; null means not yet checked, and the lookup then
     * happens on the first key press only.
     */
    private Boolean onKeySubExist = null;
    private Boolean onKeyUpSubExist = null;

public anywheresoftware.b4a.keywords.Common __c = null;
public static anywheresoftware.b4a.gps.GPS _gps = null;
public anywheresoftware.b4a.phone.Phone _phone = null;
public static anywheresoftware.b4a.phone.Phone.PhoneId _phone_code = null;
public anywheresoftware.b4a.admobwrapper.AdViewWrapper _adview = null;
/**
 * Channel number kept as text; the channel buttons use it as scratch space before writing it back
 * to preferences.
 */
public static String _chan_no = "";
public static String _strconst = "";
public static boolean _flagint = false;
public com.pingutil.ping _pingutil = null;
public static anywheresoftware.b4a.objects.MediaPlayerWrapper _beepplayer = null;
public static anywheresoftware.b4a.audio.SoundPoolWrapper _soundpool = null;
public static String _con_status = "";
public static String _mainstate = "";
public com.dalsanex.wts.slidemenu _slidemenu = null;
public anywheresoftware.b4a.objects.preferenceactivity.PreferenceManager _pref_setting_manager = null;
public anywheresoftware.b4a.objects.ImageViewWrapper _connred = null;
public anywheresoftware.b4a.objects.LabelWrapper _stat1 = null;
public anywheresoftware.b4a.objects.ImageViewWrapper _conngreen = null;
public anywheresoftware.b4a.objects.ButtonWrapper _main_commset = null;
public anywheresoftware.b4a.objects.ButtonWrapper _main_userset = null;
public anywheresoftware.b4a.objects.Timer _timer = null;
public anywheresoftware.b4a.objects.ButtonWrapper _button2 = null;
public anywheresoftware.b4a.objects.LabelWrapper _label2 = null;
public anywheresoftware.b4a.objects.LabelWrapper _label3 = null;
public anywheresoftware.b4a.audio.Beeper _beeper1 = null;
public anywheresoftware.b4a.audio.Beeper _beeper2 = null;
/**
 * Counter and period form a small cycle stepped by the timer; see _timer1_tick.
 */
public static int _onlineuser_counter = 0;
public static int _onlineuser_period = 0;
public anywheresoftware.b4a.objects.ButtonWrapper _button3 = null;
public anywheresoftware.b4a.objects.ButtonWrapper _button1 = null;
public anywheresoftware.b4a.objects.ButtonWrapper _policy_view = null;
public anywheresoftware.b4a.objects.ButtonWrapper _menu_btn = null;
public anywheresoftware.b4a.objects.LabelWrapper _channel_name = null;
public anywheresoftware.b4a.objects.LabelWrapper _user_description = null;
public anywheresoftware.b4a.objects.LabelWrapper _connnection_stat = null;
public anywheresoftware.b4a.objects.ButtonWrapper _ch_up_btn = null;
public anywheresoftware.b4a.objects.ButtonWrapper _ch_down_btn = null;
public anywheresoftware.b4a.objects.LabelWrapper _label4 = null;
public anywheresoftware.b4a.objects.LabelWrapper _chanusers = null;
public anywheresoftware.b4a.objects.ButtonWrapper _testtalk = null;
public httputils2service _httpservice = null;
public com.dalsanex.wts.pttser _ptt = null;
public com.dalsanex.wts.commset _commsettings = null;
public com.dalsanex.wts.about _aboutpage = null;
public com.dalsanex.wts.options _optionspage = null;
public com.dalsanex.wts.gpsloc _gpslocation = null;
public com.dalsanex.wts.helpinfo _helppage = null;
public com.dalsanex.wts.sign_up _sign_up = null;
public com.dalsanex.wts.userslist _userslist = null;
public com.dalsanex.wts.commselect _commselect = null;

/**
 * The flag is set before the calls, so a re-entrant call returns at once; a checked exception from
 * any module is rethrown unchecked, which stops start-up rather than leaving globals half set.
 */
public static void initializeProcessGlobals() {
    if (processGlobalsRun == false) {
	    processGlobalsRun = true;
		try {
		        httputils2service._process_globals();
		        main._process_globals();
		        pttser._process_globals();
		        commset._process_globals();
		        about._process_globals();
		        options._process_globals();
		        gpsloc._process_globals();
		        helpinfo._process_globals();
		        sign_up._process_globals();
		        userslist._process_globals();
		        commselect._process_globals();
        } catch (Exception e) {
			throw new RuntimeException(e);
		}
    }
	}
/**
 * Android entry point; the heavy setup is postponed until the layout has been measured.
 */
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
	// The first creation in the process builds processBA, loads this class's handler methods and
	// records the display density (for example 2.0) that BALayout uses for scaling.
	if (isFirst) {
		processBA = new BA(this.getApplicationContext(), null, null, "", "com.dalsanex.wts.main");
        processBA.loadHtSubs(this.getClass());
        float deviceScale = getApplicationContext().getResources().getDisplayMetrics().density;
        BALayout.setDeviceScale(deviceScale);
        
	}
	else if (previousOne != null) {
		// A later creation finishes the instance that was paused earlier, so at most one older
		// copy lingers, and never the current one.
		Activity p = previousOne.get();
		if (p != null && p != this) {
            BA.LogInfo("Killing previous instance (main).");
            p.finish();
		}
	}
    // The shared runtime forgets the old activityBA here; afterFirstLayout installs the new one.
    mostCurrent = this;
	processBA.sharedProcessBA.activityBA = null;
	// A fresh BALayout is the content root; its size is still zero at this point.
	layout = new BALayout(this);
	setContentView(layout);
	afterFirstLayout = false;
	// Polls every 5 ms rather than running at once, because the views added in activity_create
	// need the measured size.
	WaitForLayout wl = new WaitForLayout();
	BA.handler.postDelayed(wl, 5);
}
    /**
     * Runs on the main handler; it reposts itself while the layout width is still 0 and gives up
     * if the screen was paused in the meantime (mostCurrent null).
     */
    private static class WaitForLayout implements Runnable {
		public void run() {
            if (afterFirstLayout)
                return;
            
			if (mostCurrent == null)
				return;
			// A width of 0 means the first layout pass has not happened yet, so it tries again 5
			// ms later.
			if (mostCurrent.layout.getWidth() == 0) {
				BA.handler.postDelayed(this, 5);
				return;
			}
			// Pins the layout params to the measured size so later views are placed against fixed
			// dimensions.
			mostCurrent.layout.getLayoutParams().height = mostCurrent.layout.getHeight();
			mostCurrent.layout.getLayoutParams().width = mostCurrent.layout.getWidth();
			afterFirstLayout = true;
			mostCurrent.afterFirstLayout();
		}

	}
/**
 * Builds the instance runtime and raises the create and resume events; it returns early if another
 * instance has become current while this one waited.
 */
private void afterFirstLayout() {
    if (this != mostCurrent)
		return;
	activityBA = new BA(this, layout, processBA, "", "com.dalsanex.wts.main");
	
	processBA.sharedProcessBA.activityBA = new java.lang.ref.WeakReference<BA>(activityBA);
    // Resets the view id counter so the ids handed out for this layout start again from zero.
    anywheresoftware.b4a.objects.ViewWrapper.lastId = 0;
    _activity = new ActivityWrapper(activityBA, "activity");
    anywheresoftware.b4a.Msgbox.isDismissing = false;
    // In shell mode the runtime first receives SHELL (first creation only) and CREATE with the new
    // objects, then the wrapper is bound again.
    if (BA.isShellModeRuntimeCheck(processBA)) {
		if (isFirst)
			processBA.raiseEvent2(null, true, "SHELL", false);
		processBA.raiseEvent2(null, true, "CREATE", true, "com.dalsanex.wts.main", processBA, activityBA, _activity, anywheresoftware.b4a.keywords.Common.Density, mostCurrent);
		_activity.reinitializeForShell(activityBA, "activity");
    }
    // Process globals must exist before _globals runs, and both must run before activity_create,
    // which uses the wrappers they create.
    initializeProcessGlobals();		
    initializeGlobals();
    
    BA.LogInfo("** Activity (main) Create, isFirst = " + isFirst + " **");
    // isFirst is passed, then cleared, so only the first creation in the process sees FirstTime as
    // true.
    processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		isFirst = false;
		// If the create handler caused another instance to become current, this one skips its
		// resume event.
		if (this != mostCurrent)
			return;
        // Resume is raised here directly because onResume did not post a ResumeMessage while
        // activityBA was still null.
        processBA.setActivityPaused(false);
        BA.LogInfo("** Activity (main) Resume **");
        processBA.raiseEvent(null, "activity_resume");
        // Calls invalidateOptionsMenu through reflection on API 11 and later, so items added
        // during create show up in the rebuilt menu.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			try {
				android.app.Activity.class.getMethod("invalidateOptionsMenu").invoke(this,(Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
/**
 * The list is created on first use; items keep their insertion order and duplicates are kept.
 */
public void addMenuItem(B4AMenuItem item) {
	if (menuItems == null)
		menuItems = new java.util.ArrayList<B4AMenuItem>();
	menuItems.add(item);
}
@Override
 public boolean onCreateOptionsMenu(android.view.Menu menu) {
    super.onCreateOptionsMenu(menu);
	if (menuItems == null)
		return false;
    for (B4AMenuItem bmi : menuItems) {
		android.view.MenuItem mi = menu.add(bmi.title);
		if (bmi.drawable != null)
			mi.setIcon(bmi.drawable);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			try {
                // Items flagged addToBar are shown in the action bar if there is room; reflection
                // lets this compile against older APIs.
                if (bmi.addToBar) {
				android.view.MenuItem.class.getMethod("setShowAsAction", int.class).invoke(mi, android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Event names are lowercased with BA.cul, so a click raises "<name>_click" in lower case.
		mi.setOnMenuItemClickListener(new B4AMenuItemsClickListener(bmi.eventName.toLowerCase(BA.cul)));
	}
	
    return true;
}   
 @Override
 public void onWindowFocusChanged(boolean hasFocus) {
       super.onWindowFocusChanged(hasFocus);
       if (processBA.subExists("activity_windowfocuschanged"))
    	   processBA.raiseEvent2(null, true, "activity_windowfocuschanged", false, hasFocus);
}
/**
 * Forwards a menu click as an event whose sender is the item's title, and reports the click as
 * handled.
 */
private class B4AMenuItemsClickListener implements android.view.MenuItem.OnMenuItemClickListener {
	private final String eventName; 
	public B4AMenuItemsClickListener(String eventName) {
		this.eventName = eventName;
	}
	public boolean onMenuItemClick(android.view.MenuItem item) {
		processBA.raiseEvent(item.getTitle(), eventName + "_click");
		return true;
	}
}
public static Class<?> getObject() {
		return main.class;
	}	
@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (onKeySubExist == null)
			onKeySubExist = processBA.subExists("activity_keypress");
		if (onKeySubExist) {
			// Back on newer systems is deferred, so the handler runs after the key callback has
			// returned.
			if (keyCode == android.view.KeyEvent.KEYCODE_BACK && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				HandleKeyDelayed hk = new HandleKeyDelayed();
				hk.kc = keyCode;
				BA.handler.post(hk);
				return true;
			}
			else {
				// Synchronous path: a true result consumes the key, and a false result passes it
				// to super.onKeyDown.
				boolean res = new HandleKeyDelayed().runDirectly(keyCode);
				if (res)
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Runs the key handler either posted (run) or inline (runDirectly), with the same result rules
	 * in both cases.
	 */
	private class HandleKeyDelayed implements Runnable {
		int kc;
		public void run() {
			runDirectly(kc);
		}
		public boolean runDirectly(int keyCode) {
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keypress", false, keyCode);
			// A null or true result counts as handled; false for Back finishes the activity (for
			// example Back with the slide menu closed), and false for other keys lets the system
			// handle them.
			if (res == null || res == true) {
                return true;
            }
            else if (keyCode == anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_BACK) {
				finish();
				return true;
			}
            return false;
		}
		
	}
	@Override
 	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        if (onKeyUpSubExist == null)
            onKeyUpSubExist = processBA.subExists("activity_keyup");
        if (onKeyUpSubExist) {
            Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keyup", false, keyCode);
            if (res == null || res == true)
                return true;
        }
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
		this.setIntent(intent);
	}
    @Override 
	public void onPause() {
		super.onPause();
        // Pausing before the first layout finished raises no pause event, because _activity has
        // not been created yet.
        if (_activity == null)
            return;
		anywheresoftware.b4a.Msgbox.dismiss(true);
        BA.LogInfo("** Activity (main) Pause, UserClosed = " + activityBA.activity.isFinishing() + " **");
        processBA.raiseEvent2(_activity, true, "activity_pause", false, activityBA.activity.isFinishing());		
        processBA.setActivityPaused(true);
        mostCurrent = null;
        // Only a screen that is not finishing is remembered, so the next onCreate can finish it.
        if (!activityBA.activity.isFinishing())
			previousOne = new WeakReference<Activity>(this);
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        
	}
	@Override 
	public void onDestroy() {
        super.onDestroy();
		previousOne = null;
	}
    @Override 
	public void onResume() {
		super.onResume();
        mostCurrent = this;
        anywheresoftware.b4a.Msgbox.isDismissing = false;
        if (activityBA != null) { //will be null during activity create (which waits for AfterLayout).
        	ResumeMessage rm = new ResumeMessage(mostCurrent);
        	BA.handler.post(rm);
        }
	}
    /**
     * The weak reference lets a queued message drop out if the screen is replaced before it runs.
     */
    private static class ResumeMessage implements Runnable {
    	private final WeakReference<Activity> activity;
    	public ResumeMessage(Activity activity) {
    		this.activity = new WeakReference<Activity>(activity);
    	}
		public void run() {
			// Skips the event when the screen was paused again or a different instance became
			// current before the message ran.
			if (mostCurrent == null || mostCurrent != activity.get())
				return;
            processBA.setActivityPaused(false);
            BA.LogInfo("** Activity (main) Resume **");
            processBA.raiseEvent(mostCurrent._activity, "activity_resume", (Object[])null);
		}
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	    android.content.Intent data) {
		processBA.onActivityResult(requestCode, resultCode, data);
        
	}
/**
 * Raises the globals event, which runs _globals and replaces the view and helper wrappers for the
 * new instance.
 */
private static void initializeGlobals() {
		processBA.raiseEvent2(null, true, "globals", false, (Object[])null);
	}

/**
 * True if at least one of the listed activity classes currently has a non-null mostCurrent,
 * meaning it is between resume and pause.
 */
public static boolean isAnyActivityVisible() {
    boolean vis = false;
vis = vis || (main.mostCurrent != null);
vis = vis || (commset.mostCurrent != null);
vis = vis || (about.mostCurrent != null);
vis = vis || (options.mostCurrent != null);
vis = vis || (gpsloc.mostCurrent != null);
vis = vis || (helpinfo.mostCurrent != null);
vis = vis || (sign_up.mostCurrent != null);
vis = vis || (userslist.mostCurrent != null);
vis = vis || (commselect.mostCurrent != null);
return vis;}
public static String  _openaboutpage() throws Exception{
anywheresoftware.b4a.keywords.Common.StartActivity(mostCurrent.activityBA,(mostCurrent._aboutpage.getObject()));
 return "";
}
/**
 * Builds the screen: it adds the ad view, loads the "main" layout, writes defaults on a fresh
 * install, starts GPS and the service once per process, prepares sounds and the timer, and prompts
 * for GPS.
 */
public static String  _activity_create(boolean _firsttime) throws Exception{
mostCurrent._adview.Initialize(mostCurrent.activityBA,"","");
// The ad sits at 0,20 and measures 320 by 100 dip; on a 2.0 density screen that is 640 by 200
// pixels. It is added before LoadLayout.
mostCurrent._activity.AddView((android.view.View)(mostCurrent._adview.getObject()),anywheresoftware.b4a.keywords.Common.DipToCurrent((int)(0)),anywheresoftware.b4a.keywords.Common.DipToCurrent((int)(20)),anywheresoftware.b4a.keywords.Common.DipToCurrent((int)(320)),anywheresoftware.b4a.keywords.Common.DipToCurrent((int)(100)));
mostCurrent._adview.LoadAd();
mostCurrent._activity.LoadLayout("main",mostCurrent.activityBA);
 // first start: no preferences stored yet
if ((mostCurrent._pref_setting_manager.GetAll().getSize())==0) { 
// Defaults are written before the help screen opens, so later reads of chan_no and the other keys
// find values.
_setdefaultprefs();
anywheresoftware.b4a.keywords.Common.StartActivity(mostCurrent.activityBA,(mostCurrent._helppage.getObject()));
 };
// Portrait is forced every time the screen is created, not only the first time.
mostCurrent._phone.SetScreenOrientation(main.processBA,android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
mostCurrent._channel_name.setText((Object)(mostCurrent._pref_setting_manager.GetString("chan_no")));
// The GPS object is initialized with event prefix GPS1 and the service is started only on the
// first creation in the process; later creations reuse them.
if (_firsttime) { 
anywheresoftware.b4a.keywords.Common.Log("YES FIRST TIME ------------");
mostCurrent._ptt._gps.Initialize("GPS1");
anywheresoftware.b4a.keywords.Common.Log("AUDIO MICROPHONE INIT DONE");
anywheresoftware.b4a.keywords.Common.StartService(mostCurrent.activityBA,(mostCurrent._ptt.getObject()));
 };
// This runs after the chan_no assignment above, so the channel label ends up showing the stored
// group name.
mostCurrent._channel_name.setText((Object)(mostCurrent._pref_setting_manager.GetString("groupname")));
mostCurrent._user_description.setText((Object)(mostCurrent._pref_setting_manager.GetString("user_desc")));
anywheresoftware.b4a.keywords.Common.Log("-----------main group name"+mostCurrent._pref_setting_manager.GetString("groupname"));
anywheresoftware.b4a.keywords.Common.Log("-----------main user desc"+mostCurrent._pref_setting_manager.GetString("user_desc"));
mostCurrent._ptt._recording = anywheresoftware.b4a.keywords.Common.False;
// The beep is loaded from the assets folder at 0.999 volume on both channels; it is played when
// transmission starts.
_beepplayer.Initialize2(main.processBA,"");
_beepplayer.Load(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"beep2.mp3");
_beepplayer.SetVolume((float) (0.999),(float) (0.999));
// Beeper set up with 50 and 1000 as duration in ms and frequency in Hz.
mostCurrent._beeper1.Initialize((int) (50),(int) (1000));
// Fires Timer1 every 1000 ms, which runs _timer1_tick while the timer stays enabled.
mostCurrent._timer.Initialize(main.processBA,"Timer1",(long) (1000));
mostCurrent._timer.setEnabled(anywheresoftware.b4a.keywords.Common.True);
anywheresoftware.b4a.keywords.Common.Log("before error");
anywheresoftware.b4a.keywords.Common.Log("after error");
// With GPS off, a toast is shown and location settings are opened; _activity_resume repeats this
// check each time the user returns.
if (mostCurrent._ptt._gps.getGPSEnabled()==anywheresoftware.b4a.keywords.Common.False) { 
anywheresoftware.b4a.keywords.Common.ToastMessageShow("Please enable the GPS device.",anywheresoftware.b4a.keywords.Common.True);
anywheresoftware.b4a.keywords.Common.StartActivity(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt._gps.getLocationSettingsIntent()));
 };
return "";
}
/**
 * Volume keys are consumed in every case so the system volume never changes here; transmission
 * starts only if the service is ready, not busy and not already recording, so key auto-repeat
 * while a key is held does not restart it.
 */
public static boolean  _activity_keypress(int _keycode) throws Exception{
 // volume keys act as the push-to-talk button
if (_keycode==anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_VOLUME_UP || _keycode==anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_VOLUME_DOWN) { 
// The start sequence is beep, mic init, recording init, start-talk message, recording, and then
// the recording flag; the matching key-up clears that flag.
if (mostCurrent._ptt._pttready) { 
if (mostCurrent._ptt._pttbusy==anywheresoftware.b4a.keywords.Common.False) { 
if (mostCurrent._ptt._recording==anywheresoftware.b4a.keywords.Common.False) { 
_beepplayer.Play();
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"audio_mic_init");
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"init_recording");
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"send_starttalk");
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"recording");
mostCurrent._ptt._recording = anywheresoftware.b4a.keywords.Common.True;
 };
 };
 };
if (true) return anywheresoftware.b4a.keywords.Common.True;
 }else {
// Back with the slide menu open closes the menu, runs the pause handler directly and consumes the
// key.
if (_keycode==anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_BACK && mostCurrent._slidemenu._isopened()) { 
mostCurrent._slidemenu._close();
_activity_pause(anywheresoftware.b4a.keywords.Common.True);
if (true) return anywheresoftware.b4a.keywords.Common.True;
 };
// Any other key returns false, so for Back runDirectly finishes the activity, and other keys go to
// the system.
if (true) return anywheresoftware.b4a.keywords.Common.False;
 };
return false;
}
/**
 * Releasing a volume key while recording calls only send_stoptalk and clears the flag, as in
 * _testtalk_up; _talk_up1 also calls stop_recording.
 */
public static boolean  _activity_keyup(int _keycode) throws Exception{
if (_keycode==anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_VOLUME_UP || _keycode==anywheresoftware.b4a.keywords.constants.KeyCodes.KEYCODE_VOLUME_DOWN) { 
if (mostCurrent._ptt._pttready) { 
if (mostCurrent._ptt._pttbusy==anywheresoftware.b4a.keywords.Common.False) { 
if (mostCurrent._ptt._recording==anywheresoftware.b4a.keywords.Common.True) { 
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"send_stoptalk");
mostCurrent._ptt._recording = anywheresoftware.b4a.keywords.Common.False;
 };
 };
 };
anywheresoftware.b4a.keywords.Common.Log("key up pressed");
if (true) return anywheresoftware.b4a.keywords.Common.True;
 }else {
if (true) return anywheresoftware.b4a.keywords.Common.False;
 };
return false;
}
/**
 * Called by the runtime on pause and by _activity_keypress when the slide menu is closed; it only
 * logs.
 */
public static String  _activity_pause(boolean _userclosed) throws Exception{
anywheresoftware.b4a.keywords.Common.Log("Activity Pause");
return "";
}
/**
 * Refreshes the labels from preferences, so edits made on other screens show up; here the channel
 * label shows chan_no.
 */
public static String  _activity_resume() throws Exception{
mostCurrent._user_description.setText((Object)(mostCurrent._pref_setting_manager.GetString("user_desc")));
mostCurrent._channel_name.setText((Object)(mostCurrent._pref_setting_manager.GetString("chan_no")));
// The slide menu is rebuilt on every resume, so menu items and tags come from _slidemenu_rtn each
// time.
_slidemenu_rtn();
if (mostCurrent._ptt._gps.getGPSEnabled()==anywheresoftware.b4a.keywords.Common.False) { 
anywheresoftware.b4a.keywords.Common.ToastMessageShow("Please enable the GPS device.",anywheresoftware.b4a.keywords.Common.True);
anywheresoftware.b4a.keywords.Common.StartActivity(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt._gps.getLocationSettingsIntent()));
 };
return "";
}
/**
 * Ad view callbacks that only log.
 */
public static String  _ad_adscreendismissed() throws Exception{
anywheresoftware.b4a.keywords.Common.Log("screen dismissed");
return "";
}
public static String  _ad_failedtoreceivead(String _errorreason) throws Exception{
anywheresoftware.b4a.keywords.Common.Log("failed: "+_errorreason);
return "";
}
public static String  _ad_receivead() throws Exception{
anywheresoftware.b4a.keywords.Common.Log("received");
return "";
}
/**
 * Shows the slide menu built by _slidemenu_rtn.
 */
public static String  _btnmenu_click() throws Exception{
mostCurrent._slidemenu._show();
return "";
}
/**
 * Reads the stored channel rather than the label, so the stored value is the source of truth; a
 * non-numeric stored value makes parseDouble throw.
 */
public static String  _ch_down_btn_click() throws Exception{
_chan_no = mostCurrent._pref_setting_manager.GetString("chan_no");
// Example: a stored "7" gives 6, while a stored "1" gives 0, which is then wrapped to 50.
_chan_no = BA.NumberToString(Double.parseDouble(_chan_no)-1);
 // wrap around below channel 1
if (Double.parseDouble(_chan_no)<1) { 
_chan_no = BA.NumberToString(50);
 };
mostCurrent._channel_name.setText((Object)(_chan_no));
// The new channel is saved before send_chan_change is called on the service.
_savechannel();
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"send_chan_change");
return "";
}
public static String  _ch_down_btn_longclick() throws Exception{
return "";
}
/**
 * Mirror of _ch_down_btn_click: a stored "50" gives 51, which wraps to 1.
 */
public static String  _ch_up_btn_click() throws Exception{
_chan_no = mostCurrent._pref_setting_manager.GetString("chan_no");
_chan_no = BA.NumberToString(Double.parseDouble(_chan_no)+1);
 // wrap around above channel 50
if (Double.parseDouble(_chan_no)>50) { 
_chan_no = BA.NumberToString(1);
 };
mostCurrent._channel_name.setText((Object)(_chan_no));
_savechannel();
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"send_chan_change");
return "";
}
public static String  _ch_up_btn_longclick() throws Exception{
return "";
}
/**
 * Asks the service to run its networkInit routine.
 */
public static String  _connect_click() throws Exception{
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"networkInit");
return "";
}
public static String  _scanuserlist() throws Exception{
String _e = "";
final int groupLen1 = mostCurrent._ptt._usernames.getSize();
for (int index1 = 0; index1 < groupLen1;index1++){
_e = BA.ObjectToString(mostCurrent._ptt._usernames.Get(index1));
if ((_e).compareTo(mostCurrent._ptt._selfname)==0) { 
 };
 }
return "";
}
/**
 * Records pttser_status as off before stopping the service, then ends the whole process.
 */
public static String  _exitapp() throws Exception{
mostCurrent._pref_setting_manager.SetString("pttser_status","off");
anywheresoftware.b4a.keywords.Common.StopService(mostCurrent.activityBA,(mostCurrent._ptt.getObject()));
anywheresoftware.b4a.keywords.Common.ExitApplication();
return "";
}
/**
 * Runs on every creation, giving the new instance fresh, uninitialized wrappers; status strings
 * are cleared and the online-user cycle restarts.
 */
public static String  _globals() throws Exception{
mostCurrent._adview = new anywheresoftware.b4a.admobwrapper.AdViewWrapper();
mostCurrent._phone = new anywheresoftware.b4a.phone.Phone();
mostCurrent._pingutil = new com.pingutil.ping();
_con_status = "";
_mainstate = "";
mostCurrent._slidemenu = new com.dalsanex.wts.slidemenu();
mostCurrent._pref_setting_manager = new anywheresoftware.b4a.objects.preferenceactivity.PreferenceManager();
mostCurrent._connred = new anywheresoftware.b4a.objects.ImageViewWrapper();
mostCurrent._stat1 = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._conngreen = new anywheresoftware.b4a.objects.ImageViewWrapper();
mostCurrent._main_commset = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._main_userset = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._timer = new anywheresoftware.b4a.objects.Timer();
mostCurrent._button2 = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._label2 = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._label3 = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._beeper1 = new anywheresoftware.b4a.audio.Beeper();
mostCurrent._beeper2 = new anywheresoftware.b4a.audio.Beeper();
_onlineuser_counter = 0;
// With period 1 the counter steps 0, 1, 2 and then resets to 0, so the cycle lasts three timer
// ticks.
_onlineuser_period = 1;
mostCurrent._button3 = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._button1 = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._policy_view = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._menu_btn = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._channel_name = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._user_description = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._connnection_stat = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._ch_up_btn = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._ch_down_btn = new anywheresoftware.b4a.objects.ButtonWrapper();
mostCurrent._label4 = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._chanusers = new anywheresoftware.b4a.objects.LabelWrapper();
mostCurrent._testtalk = new anywheresoftware.b4a.objects.ButtonWrapper();
return "";
}
/**
 * Starts the service whether or not it already runs, refreshes the labels, resets the recording
 * flag, reloads the beep sounds and rebuilds the slide menu; it does not touch the timer or GPS.
 */
public static String  _initaudioandservice() throws Exception{
anywheresoftware.b4a.keywords.Common.StartService(mostCurrent.activityBA,(mostCurrent._ptt.getObject()));
mostCurrent._channel_name.setText((Object)(mostCurrent._pref_setting_manager.GetString("groupname")));
mostCurrent._user_description.setText((Object)(mostCurrent._pref_setting_manager.GetString("user_desc")));
anywheresoftware.b4a.keywords.Common.Log("-----------main group name"+mostCurrent._pref_setting_manager.GetString("groupname"));
anywheresoftware.b4a.keywords.Common.Log("-----------main user desc"+mostCurrent._pref_setting_manager.GetString("user_desc"));
mostCurrent._ptt._recording = anywheresoftware.b4a.keywords.Common.False;
_beepplayer.Initialize2(main.processBA,"");
_beepplayer.Load(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"beep2.mp3");
_beepplayer.SetVolume((float) (0.999),(float) (0.999));
mostCurrent._beeper1.Initialize((int) (50),(int) (1000));
_slidemenu_rtn();
return "";
}
/**
 * Opens the same communication settings screen as _networksetting_click.
 */
public static String  _main_commset_click() throws Exception{
anywheresoftware.b4a.keywords.Common.StartActivity(mostCurrent.activityBA,(mostCurrent._commsettings.getObject()));
return "";
}
/**
 * Opens the options menu built from menuItems.
 */
public static String  _menu_btn_click() throws Exception{
mostCurrent._activity.OpenMenu();
return "";
}
public static String  _networksetting_click() throws Exception{
anywheresoftware.b4a.keywords.Common.StartActivity(mostCurrent.activityBA,(mostCurrent._commsettings.getObject()));
return "";
}
public static String  _options_click() throws Exception{
anywheresoftware.b4a.keywords.Common.StartActivity(mostCurrent.activityBA,(mostCurrent._optionspage.getObject()));
return "";
}
public static String  _policy_view_click() throws Exception{
return "";
}
/**
 * Runs once per process through initializeProcessGlobals; these values are shared by every
 * instance of the screen.
 */
public static String  _process_globals() throws Exception{
_gps = new anywheresoftware.b4a.gps.GPS();
_phone_code = new anywheresoftware.b4a.phone.Phone.PhoneId();
// The first channel is 1 before anything is read from preferences.
_chan_no = BA.NumberToString(1);
_strconst = BA.__b(new byte[]{}, 985815);
_flagint = anywheresoftware.b4a.keywords.Common.False;
_beepplayer = new anywheresoftware.b4a.objects.MediaPlayerWrapper();
_soundpool = new anywheresoftware.b4a.audio.SoundPoolWrapper();
return "";
}
public static String  _refresh_click() throws Exception{
return "";
}
/**
 * In this class it is called only when the preference store is empty; all values are stored as
 * strings.
 */
public static String  _setdefaultprefs() throws Exception{
mostCurrent._pref_setting_manager.SetString("display_name","User");
mostCurrent._pref_setting_manager.SetString("server_ip","");
mostCurrent._pref_setting_manager.SetString("chan_no","1");
mostCurrent._pref_setting_manager.SetString("trans_range","0");
mostCurrent._pref_setting_manager.SetString("lat","00.00");
mostCurrent._pref_setting_manager.SetString("lng","00.00");
mostCurrent._pref_setting_manager.SetString("gps_service","off");
mostCurrent._pref_setting_manager.SetString("max_range","2000");
// Country and province are both filled with the device id from PhoneId.
mostCurrent._pref_setting_manager.SetString("country",_phone_code.GetDeviceId());
mostCurrent._pref_setting_manager.SetString("province",_phone_code.GetDeviceId());
return "";
}
/**
 * Writes the channel held in _chan_no to preferences; callers set _chan_no first.
 */
public static String  _savechannel() throws Exception{
mostCurrent._pref_setting_manager.SetString("chan_no",_chan_no);
return "";
}
/**
 * Tags come from the items added in _slidemenu_rtn; a tag outside the mapped list gives an index
 * that matches no case and falls to default, which does nothing.
 */
public static String  _slidemenu_click(Object _tag) throws Exception{
 // maps the menu item tags 1, 2, 3, 5, 6, 7, 8, 9 to the case indexes 0..7
switch (BA.switchObjectToInt(_tag,1,2,3,5,6,7,8,9)) {
case 0: {
// Screens are started by module name here instead of through a class object.
anywheresoftware.b4a.keywords.Common.StartActivity(mostCurrent.activityBA,(Object)("helpinfo"));
 break; }
case 1: {
anywheresoftware.b4a.keywords.Common.StartActivity(mostCurrent.activityBA,(Object)("commset"));
 break; }
case 2: {
anywheresoftware.b4a.keywords.Common.StartActivity(mostCurrent.activityBA,(Object)("gpsloc"));
 break; }
case 3: {
anywheresoftware.b4a.keywords.Common.StartActivity(mostCurrent.activityBA,(Object)("sign_up"));
 break; }
case 4: {
// The exit item runs ExitApp through the runtime and then calls _exitapp directly.
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,"main","ExitApp");
_exitapp();
 break; }
case 5: {
// The users item asks the service for the list instead of opening a screen.
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,"pttser","request_userslist");
 break; }
case 6: {
anywheresoftware.b4a.keywords.Common.StartActivity(mostCurrent.activityBA,(Object)("about"));
 break; }
default: {
 break; }
}
;
return "";
}
/**
 * Initializes the menu with event prefix SlideMenu, so clicks reach _slidemenu_click; the tags
 * given here must match the values that method switches on.
 */
public static String  _slidemenu_rtn() throws Exception{
// 42 and 260 dip are passed as the menu sizes, scaled to pixels for the current density.
mostCurrent._slidemenu._initialize(mostCurrent.activityBA,mostCurrent._activity,main.getObject(),"SlideMenu",anywheresoftware.b4a.keywords.Common.DipToCurrent((int)(42)),anywheresoftware.b4a.keywords.Common.DipToCurrent((int)(260)));
mostCurrent._slidemenu._additem("Help & Info ",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"menu_icon2.png"),(Object)(1));
mostCurrent._slidemenu._additem("Comm. Setting",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"menu_icon2.png"),(Object)(2));
mostCurrent._slidemenu._additem("Update Your GPS Loc.",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"menu_icon2.png"),(Object)(3));
mostCurrent._slidemenu._additem("Register (Optional)",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"menu_icon2.png"),(Object)(5));
mostCurrent._slidemenu._additem("Exit App",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"menu_icon2.png"),(Object)(6));
mostCurrent._slidemenu._additem("Users List",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"menu_icon2.png"),(Object)(7));
mostCurrent._slidemenu._additem("About",anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"menu_icon2.png"),(Object)(8));
return "";
}
/**
 * Same guarded start sequence as the volume-key path in _activity_keypress.
 */
public static String  _talk_down1() throws Exception{
if (mostCurrent._ptt._pttready) { 
if (mostCurrent._ptt._pttbusy==anywheresoftware.b4a.keywords.Common.False) { 
if (mostCurrent._ptt._recording==anywheresoftware.b4a.keywords.Common.False) { 
_beepplayer.Play();
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"audio_mic_init");
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"init_recording");
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"send_starttalk");
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"recording");
mostCurrent._ptt._recording = anywheresoftware.b4a.keywords.Common.True;
 };
 };
 };
return "";
}
/**
 * Stops transmission and, unlike the key-up path, also calls stop_recording before clearing the
 * flag.
 */
public static String  _talk_up1() throws Exception{
if (mostCurrent._ptt._pttready) { 
if (mostCurrent._ptt._pttbusy==anywheresoftware.b4a.keywords.Common.False) { 
if (mostCurrent._ptt._recording==anywheresoftware.b4a.keywords.Common.True) { 
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"send_stoptalk");
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"stop_recording");
mostCurrent._ptt._recording = anywheresoftware.b4a.keywords.Common.False;
 };
 };
 };
return "";
}
/**
 * Same guarded start sequence as _talk_down1.
 */
public static String  _testtalk_down() throws Exception{
if (mostCurrent._ptt._pttready) { 
if (mostCurrent._ptt._pttbusy==anywheresoftware.b4a.keywords.Common.False) { 
if (mostCurrent._ptt._recording==anywheresoftware.b4a.keywords.Common.False) { 
_beepplayer.Play();
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"audio_mic_init");
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"init_recording");
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"send_starttalk");
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"recording");
mostCurrent._ptt._recording = anywheresoftware.b4a.keywords.Common.True;
 };
 };
 };
return "";
}
/**
 * Sends stop-talk and clears the flag without calling stop_recording.
 */
public static String  _testtalk_up() throws Exception{
if (mostCurrent._ptt._pttready) { 
if (mostCurrent._ptt._pttbusy==anywheresoftware.b4a.keywords.Common.False) { 
if (mostCurrent._ptt._recording==anywheresoftware.b4a.keywords.Common.True) { 
anywheresoftware.b4a.keywords.Common.CallSubNew(mostCurrent.activityBA,(java.lang.Object)(mostCurrent._ptt.getObject()),"send_stoptalk");
mostCurrent._ptt._recording = anywheresoftware.b4a.keywords.Common.False;
 };
 };
 };
return "";
}
/**
 * Every second it copies the service's status text and user count onto the labels and shows the
 * connection state.
 */
public static String  _timer1_tick() throws Exception{
mostCurrent._stat1.setText((Object)(mostCurrent._ptt._stattext));
mostCurrent._chanusers.setText((Object)(mostCurrent._ptt._usercounttext));
if (mostCurrent._ptt._connected) { 
// One image view shows either a green or a red bitmap, loaded again from the assets folder on each
// tick.
mostCurrent._conngreen.setBitmap((android.graphics.Bitmap)(anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"1357959546_bullet-green.png").getObject()));
mostCurrent._connnection_stat.setText((Object)("Connected"));
 }else {
mostCurrent._conngreen.setBitmap((android.graphics.Bitmap)(anywheresoftware.b4a.keywords.Common.LoadBitmap(anywheresoftware.b4a.keywords.Common.File.getDirAssets(),"1357959489_bullet-red.png").getObject()));
mostCurrent._connnection_stat.setText((Object)("Disconnected"));
 };
if (mostCurrent._ptt._pttbusy) { 
;
 };
if (mostCurrent._ptt._pttbusy==anywheresoftware.b4a.keywords.Common.False) { 
;
 };
// The counter resets once it exceeds the period; otherwise it moves up by one.
if (_onlineuser_counter>_onlineuser_period) { 
_onlineuser_counter = (int) (0);
 }else {
_onlineuser_counter = (int) (_onlineuser_counter+1);
 };
return "";
}
/**
 * Shows a modal message box over the current screen.
 */
public static String  _update() throws Exception{
anywheresoftware.b4a.keywords.Common.Msgbox("connect success","connstat",mostCurrent.activityBA);
return "";
}
}
