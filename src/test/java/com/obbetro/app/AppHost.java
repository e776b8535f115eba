package com.obbetro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.norvolor.pipedream.StreamPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.Map;

/**
 * Runs the app as Android and JavaScript do: MainActivity launched from the manifest, the
 * MTStreamPlayer module called through the React Native stand-in, and each intent that the module
 * starts delivered to one StreamPlayerService (made anew after it stopped itself).
 */
public class AppHost {
    public final ActivityController<MainActivity> activity;
    public final ReactContext react;
    public ServiceController<StreamPlayerService> service;
    private int startId;

    public AppHost() {
        // setup() runs create, start and resume: create builds the React context, and resume makes
        // this activity current, which commands need.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        react = ((ReactApplication) activity.get().getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }

    /** A JavaScript object: keys and values in turn, values a string, a number or a map. */
    public static WritableMap map(Object... keysAndValues) {
        WritableMap map = new WritableNativeMap();
        // Reads pairs; an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            // Numbers of any type become doubles; values that are neither number nor map must be
            // strings, or the cast throws.
            if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
            else if (value instanceof ReadableMap) map.putMap(key, (ReadableMap) value);
            else map.putString(key, (String) value);
        }
        return map;
    }

    /** NativeModules.MTStreamPlayer's constants. */
    public Map<String, Object> constants() {
        return ((ReactContextBaseJavaModule) react.getNativeModule("MTStreamPlayer")).getConstants();
    }

    /** NativeModules.MTStreamPlayer.processCommand(command), then what it set off. */
    public void processCommand(ReadableMap command) throws Exception {
        react.callNativeMethod("MTStreamPlayer", "processCommand", command);
        // run(0) still serves started intents and idles the main looper once, so the command's
        // effects land before this returns.
        run(0);
    }

    /** Lets the clock run for that long, in steps of 100 ms. */
    public void run(long millis) {
        do {
            // 250 ms runs as steps of 100, 100 and 50.
            long step = Math.min(millis, 100);
            serveIntents();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            millis -= step;
        } while (millis > 0);
        serveIntents();
    }

    /** Android's part: a service that stopped itself is destroyed, and started intents reach the service. */
    private void serveIntents() {
        // Destroyed before new intents are served, so an intent after a self-stop gets a fresh
        // service, as on a device.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowApplication application = shadowOf(activity.get().getApplication());
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            // Later intents reach the same instance with rising start ids.
            if (service == null) service = Robolectric.buildService(StreamPlayerService.class, intent).create();
            service.get().onStartCommand(intent, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
