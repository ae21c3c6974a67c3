/* Stand-in for the runtime's Phone library: the screen's orientation and the device's id. */
package anywheresoftware.b4a.phone;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import anywheresoftware.b4a.BA;

public class Phone {

    public void SetScreenOrientation(BA ba, int orientation) {
        Activity a = ba.activity != null ? ba.activity : ba.sharedProcessBA.activityBA.get().activity;
        a.setRequestedOrientation(orientation);
    }

    public static class PhoneId {
        /** The device's id; "" where Android keeps it from the app. */
        public String GetDeviceId() {
            try {
                String id = ((TelephonyManager) BA.applicationContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                return id == null ? "" : id;
            } catch (SecurityException e) {
                return "";
            }
        }
    }
}
