/*
 * Screen that loads the "options" layout on creation through screen's mostCurrent and _activity.
 * MainTest finds "Options" among its view texts.
 */
package com.dalsanex.wts;

public class options extends screen {
    public static options mostCurrent;

    public static Class<?> getObject() {
        return options.class;
    }

    public static String _process_globals() throws Exception {
        return "";
    }

    public static String _activity_create(boolean _firsttime) throws Exception {
        mostCurrent._activity.LoadLayout("options", mostCurrent.activityBA);
        return "";
    }
}
