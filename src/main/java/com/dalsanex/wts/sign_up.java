/*
 * Sign-up screen: on create it loads the sign_up layout through mostCurrent, which must already be
 * set; its process globals set nothing up.
 */
package com.dalsanex.wts;

public class sign_up extends screen {
    public static sign_up mostCurrent;

    public static Class<?> getObject() {
        return sign_up.class;
    }

    public static String _process_globals() throws Exception {
        return "";
    }

    public static String _activity_create(boolean _firsttime) throws Exception {
        mostCurrent._activity.LoadLayout("sign_up", mostCurrent.activityBA);
        return "";
    }
}
