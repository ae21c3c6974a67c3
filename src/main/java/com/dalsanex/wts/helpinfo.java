/*
 * Screen that loads the "helpinfo" layout on creation through screen's mostCurrent and _activity.
 * MainTest finds "Hold Talk" in its views.
 */
package com.dalsanex.wts;

public class helpinfo extends screen {
    public static helpinfo mostCurrent;

    public static Class<?> getObject() {
        return helpinfo.class;
    }

    public static String _process_globals() throws Exception {
        return "";
    }

    public static String _activity_create(boolean _firsttime) throws Exception {
        mostCurrent._activity.LoadLayout("helpinfo", mostCurrent.activityBA);
        return "";
    }
}
