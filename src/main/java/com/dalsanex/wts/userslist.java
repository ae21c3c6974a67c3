package com.dalsanex.wts;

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
        return "";
    }
}
