/*
 * Screen that loads the "commselect" layout on creation through the mostCurrent and _activity that
 * screen sets, and does nothing more.
 */
package com.dalsanex.wts;

public class commselect extends screen {
    public static commselect mostCurrent;

    public static Class<?> getObject() {
        return commselect.class;
    }

    public static String _process_globals() throws Exception {
        return "";
    }

    public static String _activity_create(boolean _firsttime) throws Exception {
        mostCurrent._activity.LoadLayout("commselect", mostCurrent.activityBA);
        return "";
    }
}
