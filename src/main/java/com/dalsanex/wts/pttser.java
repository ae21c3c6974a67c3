package com.dalsanex.wts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import anywheresoftware.b4a.BA;

public class pttser extends Service {
    public static pttser mostCurrent;
    public static BA processBA;

public static anywheresoftware.b4a.gps.GPS _gps = null;
public static boolean _recording = false;
public static boolean _pttready = false;
public static boolean _pttbusy = false;
public static boolean _connected = false;
public static anywheresoftware.b4a.objects.collections.List _usernames = null;
public static String _selfname = "";
public static String _stattext = "";
public static String _usercounttext = "";

    @Override
    public void onCreate() {
        super.onCreate();
        mostCurrent = this;
        processBA = new BA(this, null, null, "", "com.dalsanex.wts.pttser");
        processBA.loadHtSubs(this.getClass());
        main.initializeProcessGlobals();
        BA.LogInfo("** Service (pttser) Create **");
        processBA.raiseEvent(null, "service_create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BA.LogInfo("** Service (pttser) Start **");
        processBA.raiseEvent(null, "service_start", intent);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BA.LogInfo("** Service (pttser) Destroy **");
        processBA.raiseEvent(null, "service_destroy");
        mostCurrent = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static Class<?> getObject() {
        return pttser.class;
    }

public static String _process_globals() throws Exception {
_gps = new anywheresoftware.b4a.gps.GPS();
_recording = false;
_pttready = false;
_pttbusy = false;
_connected = false;
_usernames = new anywheresoftware.b4a.objects.collections.List();
_selfname = "";
_stattext = "";
_usercounttext = "";
return "";
}
}
