/*
 * Drives the app through AppHost as JavaScript and Android would: commands go to the
 * MTStreamPlayer module, and each test checks what follows, namely the device events emitted, the
 * StreamPlayerService started, the CPU and Wi-Fi locks and the audio focus. Before each test, a
 * fresh AppHost gets a listener that records every event in order, and a three-second silent WAV
 * file is written to a temporary folder. A test notes events.size() before a step and passes that
 * index to the helpers, so it reads only what that step emitted. The clock moves only through
 * app.run, in steps of the main looper of at most 100 ms.
 */
package com.obbetro.app;

import static com.obbetro.app.AppHost.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvolor.pipedream.StreamPlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@RunWith(RobolectricTestRunner.class)
public class StreamPlayerTest {
    /**
     * JUnit makes a new folder before each test and deletes it afterwards, so media files never
     * carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppHost app;
    /**
     * Each entry is an event name, a space and the params' text. Entries are only ever appended,
     * so an index taken earlier still marks where a step began.
     */
    private final List<String> events = new ArrayList<>();
    /** A silent WAV file of three seconds. */
    private String wav;

    @Before
    public void start() throws Exception {
        app = new AppHost();
        app.react.addDeviceEventListener((event, params) -> events.add(event + " " + params));
        File file = folder.newFile("tone.wav");
        // The format is 8000 frames a second of 16-bit mono little-endian PCM, so each frame is 2
        // bytes. The 48000 zero bytes make 24000 frames, and 24000 / 8000 gives the three seconds
        // that DurationChanged reports as 0:0:3.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[48000]), format, 24000),
                AudioFileFormat.Type.WAVE, file);
        // The file: URI is the form that the set command's url takes in these tests.
        wav = file.toURI().toString();
    }

    @After
    public void stopService() {
        // A test that ends with the service still running leaves it for this method to destroy. If
        // the service stopped itself, AppHost already destroyed it and set app.service to null.
        if (app.service != null) app.service.destroy();
    }

    private void command(String command) throws Exception {
        // processCommand also runs the looper for zero time, so the intents the command started
        // reach the service before this method returns.
        app.processCommand(map("command", command));
    }

    /**
     * The set's status event comes first, which is why several tests read states from index 1.
     */
    private void setAndPlay(String url) throws Exception {
        app.processCommand(map("command", "set", "argument", map("url", url)));
        command("play");
    }

    /**
     * Starting at the given index, this keeps events named exactly event; the space after the name
     * stops a longer name from matching. It then takes the text between the first '=' and the last
     * character, which is the single value of a one-key map. For example, "StatusChanged
     * {k=STATE_PLAYING}" gives "STATE_PLAYING".
     */
    private List<String> values(String event, int from) {
        return events.subList(from, events.size()).stream().filter(e -> e.startsWith(event + " "))
                .map(e -> e.substring(e.indexOf('=') + 1, e.length() - 1)).collect(Collectors.toList());
    }

    private List<String> states(int from) {
        return values("StatusChanged", from);
    }

    /**
     * The values are parsed as doubles, so "1.5" gives 1.5 and the list compares with List.of(0.0,
     * 0.5, ...).
     */
    private List<Double> times(int from) {
        return values("CurrentTimeChanged", from).stream().map(Double::valueOf).collect(Collectors.toList());
    }

    /**
     * Reads the service's AudioManager, so it throws NullPointerException while no service exists.
     */
    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) app.service.get().getSystemService(Context.AUDIO_SERVICE));
    }

    private boolean locksHeld() {
        WifiManager wifi = (WifiManager) app.activity.get().getSystemService(Context.WIFI_SERVICE);
        // Only the most recent wake lock is checked. The next line requires the Wi-Fi lock to be
        // held exactly when the wake lock is, so a step that takes or releases only one of them
        // fails here.
        boolean cpu = ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld();
        assertEquals(cpu, shadowOf(wifi).getActiveLockCount() == 1);
        return cpu;
    }

    @Test
    public void startShowsTheComponentAndJavaScriptReadsTheConstants() {
        ViewGroup content = app.activity.get().findViewById(android.R.id.content);
        // The activity's root view shows the main component's name, and launching the app must
        // already have created the notification channel.
        assertEquals("GRNApp", ((TextView) content.getChildAt(0)).getText().toString());
        NotificationManager notifications = app.activity.get().getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("Miriam Technologies"));

        Map<String, Object> constants = app.constants();
        // Ten state constants plus three event names make 13, so any constant added or removed
        // breaks this count.
        assertEquals(13, constants.size());
        for (String state : new String[] {"READY", "CONNECTING", "BUFFERING", "PLAYING", "ERROR", "LOST",
                "RECONNECTING", "STOPPED", "PAUSED", "UNAVAILABLE"}) {
            assertEquals("STATE_" + state, constants.get("STATE_" + state));
        }
        assertEquals("StatusChanged", constants.get("EVENT_STATUS_CHANGED"));
        assertEquals("CurrentTimeChanged", constants.get("EVENT_CURRENT_TIME_CHANGED"));
        assertEquals("DurationChanged", constants.get("EVENT_DURATION_CHANGED"));
    }

    @Test
    public void setBuildsThePlayerAndShowsTheNotification() throws Exception {
        app.processCommand(map("command", "set", "argument", map("other", "x")));
        app.processCommand(map("argument", map("url", wav)));
        app.processCommand(map("command", "play", "argument", map("url", wav)));
        assertNull("a set with no url, a command with no name and a play with an argument are ignored", app.service);
        assertTrue(events.isEmpty());

        app.processCommand(map("command", "set", "argument", map("url", wav)));
        // The set alone emits one status and puts the service in the foreground.
        assertEquals(1, states(0).size());
        Notification notification = shadowOf(app.service.get()).getLastForegroundNotification();
        // The small icon must be the app's play drawable and must resolve as a resource.
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, notification.getSmallIcon().getResId());
        assertNotNull(app.activity.get().getResources().getDrawable(notification.getSmallIcon().getResId(), null));

        // With no activity attached, every command is dropped, as a set is.
        app.activity.pause().stop().destroy();
        // Nothing is asserted after these calls; the test passes only if none of them throws once
        // the activity is gone.
        for (String command : new String[] {"play", "pause", "stop"}) command(command);
        app.processCommand(map("command", "seek", "argument", map("time", 1)));
    }

    @Test
    public void playReportsStatesDurationAndTimeAndHoldsLocksAndFocus() throws Exception {
        setAndPlay(wav);
        // Over 1600 ms, the half-second time events fire at 0, 0.5, 1.0 and 1.5 s, four in all.
        // Index 1 skips the set's status.
        app.run(1600);
        assertEquals(List.of("STATE_CONNECTING", "STATE_PLAYING"), states(1));
        // The value reads as hours:minutes:seconds; the HLS test shows 65 s as 0:1:5.
        assertEquals(List.of("0:0:3"), values("DurationChanged", 0));
        assertEquals(List.of(0.0, 0.5, 1.0, 1.5), times(0));
        assertTrue(locksHeld());
        // The listener of the audio focus request is expected to be the service itself.
        assertEquals(StreamPlayerService.class, audio().getLastAudioFocusRequest().listener.getClass());
    }

    @Test
    public void playWithFocusDeniedIsUnavailableAndStopsTheService() throws Exception {
        app.processCommand(map("command", "set", "argument", map("url", wav)));
        // The set runs first so the service exists for audio(). Only the next request, the one
        // that play makes, is refused.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        command("play");
        // The refusal is expected as the second status after the set's own.
        assertEquals("STATE_UNAVAILABLE", states(1).get(1));
        // The service stopped itself, and AppHost destroyed it and cleared the field.
        assertNull(app.service);
    }

    @Test
    public void seekMovesToTheTimeRoundedUpAndPlayResumesThere() throws Exception {
        setAndPlay(wav);
        app.run(600);
        int seek = events.size();
        // A seek to 1.2 s is expected to round up to 2 s, so the first time event after it must
        // lie in [2.0, 2.5).
        app.processCommand(map("command", "seek", "argument", map("time", 1.2)));
        app.run(500);
        double first = times(seek).get(0);
        assertTrue("from 2 s on: " + first, first >= 2.0 && first < 2.5);

        command("pause");
        // While paused, a seek to 0.4 s rounds up to 1 s, so play's first time event must be
        // exactly 1.0.
        app.processCommand(map("command", "seek", "argument", map("time", 0.4)));
        int play = events.size();
        command("play");
        assertEquals(1.0, times(play).get(0), 0);
    }

    @Test
    public void pauseStopsTimeEventsAndReleasesLocksAndPlayResumes() throws Exception {
        setAndPlay(wav);
        // After 1100 ms the last time event was 1.0 s, and play is expected to resume from there.
        app.run(1100);
        int pause = events.size();
        command("pause");
        app.run(1000);
        assertEquals("STATE_PAUSED", states(pause).get(0));
        assertTrue(times(pause).isEmpty());
        assertFalse(locksHeld());
        // Pausing must give up audio focus with the service as the listener.
        assertTrue(audio().getLastAbandonedAudioFocusListener() instanceof StreamPlayerService);

        int play = events.size();
        command("play");
        assertEquals(1.0, times(play).get(0), 0);
    }

    @Test
    public void stopReleasesThePlayerAndPlayStartsAgainFromZero() throws Exception {
        setAndPlay(wav);
        app.run(1100);
        int stop = events.size();
        command("stop");
        app.run(1000);
        assertEquals(List.of("STATE_STOPPED"), states(stop));
        assertTrue(times(stop).isEmpty());
        assertFalse(locksHeld());

        // A seek to 0 and then play after a stop is expected to go through CONNECTING and PLAYING
        // again, with time restarting at 0.0.
        app.processCommand(map("command", "seek", "argument", map("time", 0)));
        command("play");
        app.run(600);
        assertEquals(List.of(0.0, 0.5), times(stop));
        assertEquals(List.of("STATE_STOPPED", "STATE_CONNECTING", "STATE_PLAYING"), states(stop));
    }

    @Test
    public void eventsStopWhileTheHostIsPausedAndComeBackOnResume() throws Exception {
        setAndPlay(wav);
        // While the host is paused, nothing reaches JavaScript. Running 3100 ms passes the end of
        // the three-second file and the service stops, yet events does not grow.
        app.activity.pause();
        int paused = events.size();
        app.run(3100);
        assertNull("the media ended", app.service);
        assertEquals(paused, events.size());

        app.activity.resume();
        setAndPlay(wav);
        app.run(600);
        // Of the events emitted while paused, only the final STATE_LOST arrives, and it comes
        // ahead of the new set's statuses. The earlier statuses, duration and times are not
        // expected.
        assertEquals(List.of("STATE_LOST", "STATE_CONNECTING", "STATE_PLAYING"), states(paused));
        assertEquals(List.of("0:0:3"), values("DurationChanged", paused));
        assertEquals(List.of(0.0, 0.5), times(paused));
    }

    @Test
    public void lossOfAudioFocusPausesOrReleasesThePlayer() throws Exception {
        setAndPlay(wav);
        app.run(600);
        int loss = events.size();
        // A transient loss is expected to pause playback. The status turns UNAVAILABLE, every
        // later time event repeats the same time, the service stays and the locks are released.
        audio().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        app.run(1000);
        assertEquals("STATE_UNAVAILABLE", states(loss).get(0));
        List<Double> times = times(loss);
        assertEquals("paused", times.get(0), times.get(times.size() - 1));
        assertNotNull(app.service);
        assertFalse(locksHeld());

        int gain = events.size();
        // Regaining focus resumes playback: time moves past the last paused value and the locks
        // are held again.
        audio().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        app.run(600);
        assertEquals("STATE_PLAYING", states(gain).get(0));
        assertTrue("resumed", times(gain).get(0) > times.get(times.size() - 1));
        assertTrue(locksHeld());

        command("play");
        app.run(100);
        loss = events.size();
        // A permanent loss also shows UNAVAILABLE, but it ends the service.
        audio().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        app.run(0);
        assertEquals("STATE_UNAVAILABLE", states(loss).get(0));
        assertNull(app.service);
    }

    @Test
    public void endOfMediaIsLostAndUnreadableMediaOrUnknownActionIsAnError() throws Exception {
        setAndPlay(wav);
        // Running past the three seconds ends the media; the last status is STATE_LOST and the
        // service is gone.
        app.run(3100);
        assertEquals("STATE_LOST", states(0).get(states(0).size() - 1));
        assertNull(app.service);

        int missing = events.size();
        // A file that does not exist ends in STATE_ERROR, and the service stops.
        setAndPlay(new File(folder.getRoot(), "missing.wav").toURI().toString());
        assertEquals("STATE_ERROR", states(missing).get(states(missing).size() - 1));
        assertNull(app.service);

        int unknown = events.size();
        // This intent goes straight to the service rather than through the module. Its action is
        // one the service does not handle, and it must give exactly one STATE_ERROR.
        app.activity.get().startService(new Intent(app.activity.get(), StreamPlayerService.class).putExtra("action", "RESTART"));
        app.run(0);
        assertEquals(List.of("STATE_ERROR"), states(unknown));
        assertNull(app.service);

        int smooth = events.size();
        // This localhost manifest URL also ends in STATE_ERROR.
        setAndPlay("http://localhost/live.ism/manifest");
        assertEquals("STATE_ERROR", states(smooth).get(states(smooth).size() - 1));
        assertNull(app.service);

        // The service is built outside AppHost, so app.service is untouched. A retry start with a
        // null intent, as after a sticky restart, must make the service stop itself.
        StreamPlayerService restarted = Robolectric.buildService(StreamPlayerService.class).create().get();
        restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertTrue("a sticky restart brings no intent", shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void aLiveStreamOfUnknownLengthPlaysWithNoDuration() throws Exception {
        File live = folder.newFile("live.au");
        // This is big-endian PCM, as AU files hold it. Passing NOT_SPECIFIED as the frame length
        // leaves the stream's length unknown.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, true);
        try (OutputStream out = new FileOutputStream(live)) {
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[1600]), format,
                    AudioSystem.NOT_SPECIFIED), AudioFileFormat.Type.AU, out);
        }
        setAndPlay(live.toURI().toString());
        app.run(600);
        assertEquals(List.of("STATE_CONNECTING", "STATE_PLAYING"), states(1));
        // With no length known, no DurationChanged event is expected, while statuses and time
        // events arrive as they do for the WAV file.
        assertTrue(values("DurationChanged", 0).isEmpty());
        assertEquals(List.of(0.0, 0.5), times(0));
    }

    @Test
    public void anHlsPlaylistPlaysThroughTheHlsSource() throws Exception {
        File playlist = folder.newFile("live.m3u8");
        // The two segment lengths add to 2.5 + 62.5 = 65 s, which DurationChanged gives as 0:1:5.
        Files.writeString(playlist.toPath(), "#EXTM3U\n#EXTINF:2.5,\na.aac\n#EXTINF:62.5,\nb.aac\n#EXT-X-ENDLIST\n");
        setAndPlay(playlist.toURI().toString());
        assertEquals(List.of("STATE_CONNECTING", "STATE_PLAYING"), states(1));
        assertEquals(List.of("0:1:5"), values("DurationChanged", 0));
    }
}
