/*
 * Screen that loads its layout and then shows the latitude and longitude that pttser's
 * _gps1_locationchanged stored under "lat" and "lng", one per line. After that, it has pttser send
 * those same stored values to the server.
 */
package com.dalsanex.wts;

import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.preferenceactivity;

public class gpsloc extends screen {
    public static gpsloc mostCurrent;
    public anywheresoftware.b4a.objects.LabelWrapper _position = null;

    public static Class<?> getObject() {
        return gpsloc.class;
    }

    public static String _process_globals() throws Exception {
        return "";
    }

    public static String _activity_create(boolean _firsttime) throws Exception {
        mostCurrent._activity.LoadLayout("gpsloc", mostCurrent.activityBA);
        preferenceactivity.PreferenceManager _pref = new preferenceactivity.PreferenceManager();
        mostCurrent._position.setText("Latitude: " + _pref.GetString("lat") + "\nLongitude: " + _pref.GetString("lng"));
        // pttser's _send_gpsinfo reads the same two preferences, so the server gets what the label
        // shows, not a new location reading.
        Common.CallSubNew(mostCurrent.activityBA, pttser.getObject(), "send_gpsinfo");
        return "";
    }
}
