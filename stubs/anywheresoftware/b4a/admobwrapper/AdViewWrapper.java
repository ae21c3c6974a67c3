/* Stand-in for the ad library's AdViewWrapper: an ad service is not rebuilt here; a plain view that loads no ad. */
package anywheresoftware.b4a.admobwrapper;

import android.view.View;

import anywheresoftware.b4a.BA;

public class AdViewWrapper {
    private View view;

    public void Initialize(BA ba, String eventName, String adUnitId) {
        view = new View(ba.context);
    }

    public View getObject() {
        return view;
    }

    public void LoadAd() {
    }
}
