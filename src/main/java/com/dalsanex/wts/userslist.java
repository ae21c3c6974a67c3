/*
 * Screen that lists the online users pttser last received, filled once on creation. pttser starts
 * it after the user list reply it asked for.
 */
package com.dalsanex.wts;

import anywheresoftware.b4a.BA;

public class userslist extends screen {
    public static userslist mostCurrent;
    public anywheresoftware.b4a.objects.LabelWrapper _names = null;

    public static Class<?> getObject() {
        return userslist.class;
    }

    public static String _process_globals() throws Exception {
        return "";
    }

    public static String _activity_create(boolean _firsttime) throws Exception {
        mostCurrent._activity.LoadLayout("userslist", mostCurrent.activityBA);
        String _text = "";
        // Each name is followed by a newline, so an empty list leaves the label empty.
        for (int _i = 0; _i < pttser._usernames.getSize(); _i++) {
            _text = _text + BA.ObjectToString(pttser._usernames.Get(_i)) + "\n";
        }
        mostCurrent._names.setText(_text);
        return "";
    }
}
