/* Stand-in for the runtime's preference activity library: its PreferenceManager, over the app's default SharedPreferences. */
package anywheresoftware.b4a.objects;

import android.content.SharedPreferences;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.Map;

public class preferenceactivity {

    public static class PreferenceManager {
        private static SharedPreferences prefs() {
            return android.preference.PreferenceManager.getDefaultSharedPreferences(BA.applicationContext);
        }

        public Map GetAll() {
            return new Map(prefs().getAll());
        }

        /** The stored text, or "" where the key has none. */
        public String GetString(String key) {
            return prefs().getString(key, "");
        }

        public void SetString(String key, String value) {
            prefs().edit().putString(key, value).commit();
        }
    }
}
