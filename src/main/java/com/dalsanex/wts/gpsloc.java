package com.dalsanex.wts;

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
        return "";
    }
}
