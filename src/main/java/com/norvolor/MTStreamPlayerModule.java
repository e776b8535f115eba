/*
 * Bridges a JavaScript stream player to an Android background service. JavaScript sends command
 * maps to processCommand, which turns each one into an Intent carrying an action, the URL or
 * position, and a freshly built notification, and starts StreamPlayerService with it. The service
 * reports back through local broadcasts, and three receivers unpack the Message in each broadcast
 * and re-emit status, playback time and duration as device events to JavaScript. The url and
 * currentTime fields are shared state: set stores the URL that later play commands resend, while
 * seek, the time receiver and stop keep currentTime in step. Every command that reaches the
 * service needs a current activity, because the intents and notifications are built from it.
 */
package com.norvolor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.norvolor.pipedream.StreamPlayerService;

import java.util.HashMap;
import java.util.Map;

public class MTStreamPlayerModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * This is a compile-time true constant, so debug() logs every message at info level.
     */
    public static final boolean DEBUG = true;

    /**
     * The channel is created with this ID on API 26+ and every notification is built with it, so
     * both uses must keep the same value.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "Miriam Technologies";

    /**
     * These are the event names emitted to JavaScript; getConstants exports them so scripts
     * subscribe with the same strings.
     */
    public static final String EVENT_STATUS_CHANGED = "StatusChanged";
    public static final String EVENT_CURRENT_TIME_CHANGED = "CurrentTimeChanged";
    public static final String EVENT_DURATION_CHANGED = "DurationChanged";

    private final ReactApplicationContext reactContext;

    /**
     * Each field holds the one receiver currently registered for its event, so re-registering can
     * first unregister the old instance instead of stacking duplicates that would emit each event
     * twice.
     */
    private BroadcastReceiver statusReceiver;
    private BroadcastReceiver currentTimeReceiver;
    private BroadcastReceiver durationReceiver;

    /**
     * Holds the last URL accepted by a set command. It is null until then, and play sends whatever
     * value it holds.
     */
    private String url;
    /**
     * Holds the playback position. set and stop reset it to 0, while seek and time broadcasts
     * overwrite it, and each play request sends it.
     */
    private double currentTime = 0;

    public MTStreamPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.debug("MTStreamPlayerModule constructor");
        this.reactContext = reactContext;
        // The provider update runs once per module instance, before the module starts listening to
        // lifecycle events.
        this.updateAndroidSecurityProvider();
        // Listening to the host lifecycle lets onHostResume and onHostPause attach and detach the
        // broadcast receivers.
        this.reactContext.addLifecycleEventListener(this);
    }

    @Override
    public void initialize() {
        this.debug("initialize()");
        // The status and duration receivers start here. The time receiver is left for play or
        // resume, so no time events flow straight after start-up.
        this.createNotificationChannel();
        this.registerStatusReceiver();
        this.registerDurationReceiver();
    }

    @Override
    public String getName() {
        // JavaScript looks up this module under this name.
        return "MTStreamPlayer";
    }

    @Override
    public Map<String, Object> getConstants() {
        // Exports the service's state values and this module's event names, so JavaScript can
        // refer to them without copying them.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("STATE_READY", StreamPlayerService.STATE_READY);
        constants.put("STATE_CONNECTING", StreamPlayerService.STATE_CONNECTING);
        constants.put("STATE_BUFFERING", StreamPlayerService.STATE_BUFFERING);
        constants.put("STATE_PLAYING", StreamPlayerService.STATE_PLAYING);
        constants.put("STATE_ERROR", StreamPlayerService.STATE_ERROR);
        constants.put("STATE_LOST", StreamPlayerService.STATE_LOST);
        constants.put("STATE_RECONNECTING", StreamPlayerService.STATE_RECONNECTING);
        constants.put("STATE_STOPPED", StreamPlayerService.STATE_STOPPED);
        constants.put("STATE_PAUSED", StreamPlayerService.STATE_PAUSED);
        constants.put("STATE_UNAVAILABLE", StreamPlayerService.STATE_UNAVAILABLE);
        constants.put("EVENT_STATUS_CHANGED", EVENT_STATUS_CHANGED);
        constants.put("EVENT_CURRENT_TIME_CHANGED", EVENT_CURRENT_TIME_CHANGED);
        constants.put("EVENT_DURATION_CHANGED", EVENT_DURATION_CHANGED);
        return constants;
    }

    @Override
    public void onHostResume() {
        this.debug("onHostResume()");
        // Each register method unregisters its previous receiver first, so a resume right after
        // initialize still leaves one receiver per event. The time receiver is also attached here
        // even if play was never called.
        this.registerStatusReceiver();
        this.registerDurationReceiver();
        this.registerCurrentTimeReceiver();
        if (this.url != null) this.debug("url: " + this.url);
    }

    @Override
    public void onHostPause() {
        this.debug("onHostPause()");
        if (this.url != null) this.debug("url: " + this.url);
        // While the host is paused all three receivers are detached. In that time no events reach
        // JavaScript and currentTime stops following the service.
        this.unregisterReceiver(this.durationReceiver);
        this.unregisterReceiver(this.statusReceiver);
        this.unregisterReceiver(this.currentTimeReceiver);
    }

    @Override
    public void onHostDestroy() {
        this.debug("onHostDestroy()");
    }

    @ReactMethod
    public void processCommand(ReadableMap cmd) {
        this.debug("processCommand()");
        // A map without "command" is ignored. Commands that carry an argument map are handled as
        // set or seek, and commands without one as play, stop or pause. Any other pairing falls
        // through silently; for example, {command:"play", argument:{}} does nothing.
        if (!cmd.hasKey("command")) return;
        String command = cmd.getString("command");
        this.debug("Command: " + command);
        if (cmd.hasKey("argument")) {
            ReadableMap argument = cmd.getMap("argument");
            this.debug("Argument: " + argument);
            if (command.equals("set")) {
                if (argument.hasKey("url")) {
                    String url = argument.getString("url");
                    // A null URL returns before any state changes, so the stored url and
                    // currentTime keep their old values.
                    if (url == null) return;
                    this.setPlayerSettings(url);
                    // The reset happens even when setPlayerSettings returned early for lack of an
                    // activity, so the next play starts from 0.
                    this.currentTime = 0;
                }
            } else if (command.equals("seek")) {
                if (argument.hasKey("time")) {
                    // The position is stored before seek runs, because seek reads the field. For
                    // example, {command:"seek", argument:{time:42.5}} sets currentTime to 42.5 and
                    // sends ACTION_SEEK with 42.5.
                    this.currentTime = argument.getDouble("time");
                    this.seek(this.currentTime);
                }
            }
        } else {
            if (command.equals("play")) this.play();
            else if (command.equals("stop")) this.stop();
            else if (command.equals("pause")) this.pause();
        }
    }

    /**
     * Tolerates null so it can be called before a receiver has been created.
     */
    private void unregisterReceiver(BroadcastReceiver receiver) {
        if (receiver != null)
            LocalBroadcastManager.getInstance(this.getReactApplicationContext()).unregisterReceiver(receiver);
    }

    /**
     * The filter matches only the given action name, and LocalBroadcastManager delivers only
     * broadcasts sent within this app.
     */
    private void registerEventReceiver(BroadcastReceiver receiver, String intent) {
        LocalBroadcastManager.getInstance(this.getReactApplicationContext())
                .registerReceiver(receiver, new IntentFilter(intent));
    }

    private void registerStatusReceiver() {
        this.unregisterReceiver(this.statusReceiver);
        this.statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The service wraps its data in a Message stored under "message", and the status
                // string comes from that Message's data Bundle. A broadcast without a status emits
                // no event.
                Message msg = intent.getParcelableExtra("message");
                String status = msg.getData().getString("status");
                if (status == null) return;
                WritableMap params = new WritableNativeMap();
                params.putString("state", status);
                sendEvent(EVENT_STATUS_CHANGED, params);
            }
        };
        this.registerEventReceiver(this.statusReceiver, StreamPlayerService.EVENT_STATUS);
    }

    private void registerCurrentTimeReceiver() {
        this.unregisterReceiver(this.currentTimeReceiver);
        this.currentTimeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Message msg = intent.getParcelableExtra("message");
                Bundle bundle = msg.getData();
                // NaN marks a missing value, so an intent without "currentTime" emits no event and
                // leaves the time that play later sends.
                double time = bundle.getDouble("currentTime", Double.NaN);
                if (Double.isNaN(time)) return;
                // This writes the module's own field from the inner class, so a later play resumes
                // from the last reported time.
                currentTime = time;
                WritableMap params = new WritableNativeMap();
                params.putDouble("currentTime", currentTime);
                sendEvent(EVENT_CURRENT_TIME_CHANGED, params);
            }
        };
        this.registerEventReceiver(this.currentTimeReceiver, StreamPlayerService.EVENT_CURRENT_TIME);
    }

    private void registerDurationReceiver() {
        this.unregisterReceiver(this.durationReceiver);
        this.durationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Message msg = intent.getParcelableExtra("message");
                // The duration is forwarded as the string received and is never parsed.
                String duration = msg.getData().getString("duration");
                if (duration == null) return;
                WritableMap params = new WritableNativeMap();
                params.putString("duration", duration);
                sendEvent(EVENT_DURATION_CHANGED, params);
            }
        };
        this.registerEventReceiver(this.durationReceiver, StreamPlayerService.EVENT_DURATION);
    }

    /**
     * Every notification built by this module uses this small icon.
     */
    private int notificationIcon() {
        return R.drawable.ic_play_circle_outline_black_24dp;
    }

    private void setPlayerSettings(String url) {
        this.debug("setPlayerSettings()");
        this.debug("play URL:" + url);
        // Without an activity nothing is stored, so the previous URL stays in effect for play.
        if (this.getCurrentActivity() == null) {
            this.debug("this.getCurrentActivity() returned null");
            return;
        }
        this.url = url;
        Intent serviceIntent = new Intent(this.getCurrentActivity(), StreamPlayerService.class);
        serviceIntent.putExtra("action", StreamPlayerService.ACTION_SET);
        serviceIntent.putExtra("url", url);
        // Every command intent carries a newly built notification tied to the current activity.
        serviceIntent.putExtra("notification", buildNotification(this.notificationIcon()));
        this.startStreamPlayerService(serviceIntent);
    }

    private void play() {
        this.debug("play()");
        if (this.getCurrentActivity() == null) return;
        // The receiver is registered before the start request, so the time broadcasts that follow
        // it already have a listener.
        this.registerCurrentTimeReceiver();
        Intent serviceIntent = new Intent(this.getCurrentActivity(), StreamPlayerService.class);
        serviceIntent.putExtra("action", StreamPlayerService.ACTION_PLAY);
        serviceIntent.putExtra("url", this.url);
        // Sends the stored position. For example, a pause after a broadcast of 30 followed by play
        // sends 30, while play after stop sends 0.
        serviceIntent.putExtra("currentTime", this.currentTime);
        serviceIntent.putExtra("notification", buildNotification(this.notificationIcon()));
        this.startStreamPlayerService(serviceIntent);
    }

    private void seek(double currentTime) {
        this.debug("seek(" + currentTime + ")");
        if (this.getCurrentActivity() == null) return;
        Intent serviceIntent = new Intent(this.getCurrentActivity(), StreamPlayerService.class);
        serviceIntent.putExtra("action", StreamPlayerService.ACTION_SEEK);
        // Sends the field rather than the parameter; processCommand stores the value first, so the
        // two are equal.
        serviceIntent.putExtra("currentTime", this.currentTime);
        serviceIntent.putExtra("notification", buildNotification(this.notificationIcon()));
        this.startStreamPlayerService(serviceIntent);
    }

    private void stop() {
        this.debug("stop()");
        if (this.getCurrentActivity() == null) return;
        Intent serviceIntent = new Intent(this.getCurrentActivity(), StreamPlayerService.class);
        serviceIntent.putExtra("action", StreamPlayerService.ACTION_STOP);
        serviceIntent.putExtra("notification", buildNotification(this.notificationIcon()));
        this.startStreamPlayerService(serviceIntent);
        // Once stop is requested, time updates stop and the position returns to 0, so the next
        // play starts from the beginning.
        this.unregisterReceiver(this.currentTimeReceiver);
        this.currentTime = 0;
    }

    private void pause() {
        this.debug("pause()");
        if (this.getCurrentActivity() == null) return;
        Intent serviceIntent = new Intent(this.getCurrentActivity(), StreamPlayerService.class);
        serviceIntent.putExtra("action", StreamPlayerService.ACTION_PAUSE);
        serviceIntent.putExtra("notification", buildNotification(this.notificationIcon()));
        this.startStreamPlayerService(serviceIntent);
        // Unlike stop, pause keeps currentTime, so the next play resumes from the last known
        // position.
        this.unregisterReceiver(this.currentTimeReceiver);
    }

    /**
     * This runs from initialize, before any activity is attached, so the system service comes
     * from the application context.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)this
                    .getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                    MTStreamPlayerModule.NOTIFICATION_CHANNEL_ID,
                    "Stream Player",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Shows when the app is playing");
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(int icon) {
        // Tapping the notification opens the current activity's class, and
        // FLAG_ACTIVITY_SINGLE_TOP reuses that activity when it is already on top instead of
        // stacking a new one.
        Intent notificationIntent = new Intent(this.getReactApplicationContext(), this.getCurrentActivity().getClass());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getCurrentActivity(), 0, notificationIntent, 0);
        // Low priority mirrors the channel's IMPORTANCE_LOW for devices below API 26, which ignore
        // channels.
        return new NotificationCompat.Builder(this.getCurrentActivity(), NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void startStreamPlayerService(Intent serviceIntent) {
        // Each command reaches the service as a separate start intent, whose "action" extra
        // selects what it does.
        this.getCurrentActivity().startService(serviceIntent);
    }

    /**
     * Emits through RCTDeviceEventEmitter, so JavaScript listeners receive params under the given
     * event name. The debug line logs params before they are sent.
     */
    public void sendEvent(String eventName, WritableMap params) {
        this.debug("sendEvent: " + eventName + ", params: " + params.toString());
        this.reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Updates the security provider
     */
    private void updateAndroidSecurityProvider() {
        try {
            // Updates the platform security provider through Google Play services when it is out
            // of date.
            ProviderInstaller.installIfNeeded(this.getReactApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            // Indicates that Google Play services is out of date, disabled, etc.
            GoogleApiAvailability.getInstance().showErrorNotification(this.getReactApplicationContext(),
                    e.getConnectionStatusCode());
            // Both failure paths return without logging success and without throwing, so module
            // construction carries on either way.
            return;
        } catch (GooglePlayServicesNotAvailableException e) {
            // Indicates a non-recoverable error; the ProviderInstaller is not able
            // to install an up-to-date Provider.
            return;
        }

        // Reached when the provider was already up-to-date or was updated successfully.

        this.debug("Security Provider is up-to-date");
    }

    private void debug(String message) {
        // The log tag is the runtime class name, so subclasses log under their own names.
        if (DEBUG) Log.i(this.getClass().getName(), message);
    }
}
