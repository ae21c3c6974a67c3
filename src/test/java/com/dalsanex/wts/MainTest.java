/*
 * Robolectric tests of the main screen. Each test starts a fresh process with the GPS provider
 * off. It then clicks buttons and menu items and checks the stored preferences, toasts, requested
 * screens and views.
 */
package com.dalsanex.wts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private main m;

    @Before
    public void startMain() throws Exception {
        AppHost.newProcess();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, main asks for the location settings screen and shows a toast, which the
        // first test checks.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        m = AppHost.start(main.class);
    }

    /**
     * Each call removes one requested activity, so a request can be read only once.
     */
    private Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** What the app asked Android to show, newest first; none is left asked for. */
    private String started() {
        StringBuilder sb = new StringBuilder();
        for (Intent i = nextActivity(); i != null; i = nextActivity()) {
            // Explicit requests show the screen's short class name, and Android's own screens
            // their action; each is followed by a space, as in ".commset ".
            sb.append(i.getComponent() != null ? screen(i) : i.getAction()).append(' ');
        }
        return sb.toString();
    }

    private static String screen(Intent i) {
        return i.getComponent().getShortClassName();
    }

    @Test
    public void startShowsLayoutStoresDefaultsAndShowsDisconnected() throws Exception {
        String views = AppHost.views(m);
        for (String v : new String[] {"#channel_name \"1\"", "#user_description", "#connnection_stat", "#stat1", "#testtalk \"Talk\"",
                "#button1 \"Connect\"", "#main_commset", "#button3 \"Menu\""}) {
            assertTrue(v, views.contains(v));
        }
        ViewGroup root = (ViewGroup) m._channel_name.getObject().getRootView().findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) root.getChildAt(0);
        // The layout's first child must sit 20 dp from the top, rounded to pixels: at density 1.5
        // that is 30.
        assertEquals(Math.round(20 * main.processBA.context.getResources().getDisplayMetrics().density), layout.getChildAt(0).getTop());
        // The talk button is attached, and the second child's top padding clears the first child's
        // bottom.
        assertTrue(m._testtalk.getObject().getParent() != null && layout.getChildAt(1).getPaddingTop() >= layout.getChildAt(0).getBottom());
        assertEquals("User", AppHost.prefs().getString("display_name", null));
        assertEquals("", AppHost.prefs().getString("server_ip", null));
        String started = started();
        // Both requests come from main's start; draining them here leaves none for later checks.
        assertTrue(started, started.contains(".helpinfo") && started.contains(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        assertEquals("Please enable the GPS device.", ShadowToast.getTextOfLatestToast());
        // The service is only requested; the host starts nothing by itself.
        assertEquals(".pttser", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getShortClassName());
        // Runs the looper 1.1 s before the status text and the bullet's colour are read.
        AppHost.idle(1100);
        assertEquals("Disconnected", m._connnection_stat.getText());
        // The pixel at 16,16 must be clearly red: red above 150 and green below 100.
        int bullet = ((BitmapDrawable) m._conngreen.getObject().getDrawable()).getBitmap().getPixel(16, 16);
        assertTrue(Color.red(bullet) > 150 && Color.green(bullet) < 100);
    }

    @Test
    public void channelButtonsWrapBetweenOneAndFifty() {
        m._ch_up_btn.getObject().performClick();
        assertEquals("2", m._channel_name.getText());
        assertEquals("2", AppHost.prefs().getString("chan_no", null));
        // Written straight to the preferences, so the next click shows that the button reads the
        // stored channel, not the label; 50 up gives 1.
        AppHost.prefs().edit().putString("chan_no", "50").commit();
        m._ch_up_btn.getObject().performClick();
        assertEquals("1", AppHost.prefs().getString("chan_no", null));
        // From 1, down wraps to 50 and updates both the label and the preference.
        m._ch_down_btn.getObject().performClick();
        assertEquals("50", m._channel_name.getText());
        assertEquals("50", AppHost.prefs().getString("chan_no", null));
    }

    @Test
    public void commSettingsShowAndSaveNameAndServer() throws Exception {
        AppHost.prefs().edit().putString("server_ip", "127.0.0.1").commit();
        // Clears the requests left from startup so the next check sees only the button's request.
        started();
        // _main_userset also leads to commset, as the exact ".commset " shows.
        m._main_userset.getObject().performClick();
        assertEquals(".commset ", started());
        m._main_commset.getObject().performClick();
        commset c = (commset) AppHost.startNext();
        assertEquals("User", c._display_name.getText());
        assertEquals("127.0.0.1", c._serverip.getText());
        c._display_name.setText("Bob");
        // An empty server address is accepted and saved as empty.
        c._serverip.setText("");
        c._button1.getObject().performClick();
        assertEquals("Bob", AppHost.prefs().getString("display_name", null));
        assertEquals("", AppHost.prefs().getString("server_ip", null));
        // The toast text is compared exactly, trailing space included.
        assertEquals("Display Name Saved, Server Updated ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsAboutAndHelpOpenTheirScreens() throws Exception {
        started();
        // _button2 opens options; the menu items then open about at index 6 and helpinfo at index
        // 0.
        m._button2.getObject().performClick();
        assertTrue(AppHost.views((Activity) AppHost.startNext()).contains("\"Options\""));
        m._button3.getObject().performClick();
        ViewGroup menu = AppHost.menu(m);
        menu.getChildAt(6).performClick();
        assertTrue(AppHost.views((Activity) AppHost.startNext()).contains("\"Version 1.0\""));
        // Each item click closes the menu, so it is opened again before the next item.
        m._button3.getObject().performClick();
        menu.getChildAt(0).performClick();
        assertTrue(AppHost.views((Activity) AppHost.startNext()).contains("Hold Talk"));
    }

    @Test
    public void slideMenuItemsDoWhatTheySayAndClose() throws Exception {
        started();
        m._button3.getObject().performClick();
        assertTrue(m._slidemenu._isopened());
        assertEquals(7, AppHost.menu(m).getChildCount());
        // Index 4 ends the app and is covered by the last test; index 5 is checked below only for
        // closing the menu.
        String[] screens = {".helpinfo", ".commset", ".gpsloc", ".sign_up", null, null, ".about"};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] == null) {
                continue;
            }
            m._button3.getObject().performClick();
            AppHost.menu(m).getChildAt(i).performClick();
            assertFalse(m._slidemenu._isopened());
            assertEquals(screens[i], screen(nextActivity()));
        }
        m._button3.getObject().performClick();
        AppHost.menu(m).getChildAt(5).performClick();
        assertFalse(m._slidemenu._isopened());
        m._button3.getObject().performClick();
        // With the menu open, Back only closes it and the activity keeps running.
        m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.idle(100);
        assertFalse(m._slidemenu._isopened());
        assertFalse(m.isFinishing());
        // With the menu closed, Back finishes main.
        m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.idle(100);
        assertTrue(m.isFinishing());
    }

    @Test
    public void exitAppStopsTheServiceAndEndsTheApp() throws Exception {
        m._button3.getObject().performClick();
        // Item 4 stores pttser_status "off", stops the service and finishes main.
        AppHost.menu(m).getChildAt(4).performClick();
        assertEquals("off", AppHost.prefs().getString("pttser_status", null));
        assertEquals(".pttser", shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getShortClassName());
        assertTrue(m.isFinishing());
    }
}
