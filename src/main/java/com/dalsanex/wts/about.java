/*
 * Screen that loads the "about" layout on creation through screen's mostCurrent and _activity.
 * MainTest finds "Version 1.0" among its views.
 */
package com.dalsanex.wts;

public class about extends screen {
    public static about mostCurrent;

    public static Class<?> getObject() {
        return about.class;
    }

    public static String _process_globals() throws Exception {
        return "";
    }

    public static String _activity_create(boolean _firsttime) throws Exception {
        mostCurrent._activity.LoadLayout("about", mostCurrent.activityBA);
        return "";
    }
}
