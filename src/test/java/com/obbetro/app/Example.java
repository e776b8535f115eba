package com.obbetro.app;

import static com.obbetro.app.AppHost.map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Android launches the app, and this plays JavaScript's part with the URL given
 * as -Durl. Not a test: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        AppHost app = new AppHost();
        System.out.println("constants: " + app.constants());
        // Prints each event the module emits, with its parameters.
        app.react.addDeviceEventListener((event, params) -> System.out.println(event + " " + params));

        // Without -Durl the url passed is null.
        app.processCommand(map("command", "set", "argument", map("url", System.getProperty("url"))));
        app.processCommand(map("command", "play"));
        // Each run lets the clock advance, so time events print between commands.
        app.run(1200);
        app.processCommand(map("command", "seek", "argument", map("time", 0.2)));
        app.run(600);
        app.processCommand(map("command", "pause"));
        app.run(1000);
        app.processCommand(map("command", "play"));
        app.run(600);
        app.processCommand(map("command", "stop"));
    }
}
