/*
 * Runs the app once end to end, printing each started screen or service and then main's view tree.
 */
package com.dalsanex.wts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its Android host here: main as the launcher would, then the service main
 * asks for; runs the main looper a few seconds and prints main's views with their texts.
 * -Dserver_ip=ADDRESS stores the server's address in the settings, as Comm. Setting would, before the service starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        AppHost.newProcess();
        main m = AppHost.start(main.class);
        String server = System.getProperty("server_ip");
        if (server != null) {
            // Stored after main has started but before the loop below starts the service, whose
            // _networkinit reads server_ip.
            AppHost.prefs().edit().putString("server_ip", server).commit();
        }
        // Runs until no request is left, activities first and the service after.
        for (Object started = AppHost.startNext(); started != null; started = AppHost.startNext()) {
            System.out.println("started: " + started);
        }
        AppHost.idle(4000);
        System.out.println(AppHost.views(m));
    }
}
