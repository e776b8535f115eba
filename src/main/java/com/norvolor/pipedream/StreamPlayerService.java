/*
 * Plays an audio stream from an Android service, driven by start intents whose "action" extra
 * onStartCommand routes to set, play, seek, pause or stop handlers that build, drive and release a
 * SimpleExoPlayer. Status, position and duration go out as local broadcasts whose "message" extra
 * holds a Message carrying a Bundle. A static status string is shared by the handlers and the
 * player listener. While playing, a handler-posted runnable publishes the position every 500 ms,
 * and audio focus plus Wi-Fi and CPU locks are held. Errors, stream end and refused focus end the
 * service through stopSelf, whose onDestroy runs the stop path.
 */
package com.norvolor.pipedream;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

/**
 * The service is its own audio-focus listener: requestAudioFocus and releaseAudioFocus both pass
 * this, so onAudioFocusChange hears about the focus it holds.
 */
public class StreamPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Various
     */
    public static final boolean DEBUG = true;

    /**
     * Number of bytes in a segment for the MediaPlayer buffer
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    /**
     * Number of segments held in the MediaPlayer buffer
     */
    private static final int BUFFER_SEGMENT_COUNT = 256;
    /**
     * Notification identifier
     */
    public static final int ONGOING_NOTIFICATION_ID = 1;

    /**
     * User agent
     */
    private static final String USER_AGENT = "MT Stream Player";

    /**
     * Events and states
     */
    public static final String EVENT_STATUS = "com.norvolor.pipedream.StreamPlayerService.STATUS";
    /**
     * Carries "currentTime" in seconds as a double, sent by the publisher runnable about every 500
     * ms while it runs.
     */
    public static final String EVENT_CURRENT_TIME = "com.norvolor.pipedream.StreamPlayerService.CURRENT_TIME";
    /**
     * Carries "duration" as an unpadded hours:minutes:seconds string, sent only for streams whose
     * length is known.
     */
    public static final String EVENT_DURATION = "com.norvolor.pipedream.StreamPlayerService.DURATION";

    /**
     * The player listener keeps this status through the first buffering, so the first load reads
     * as connecting until the player is ready.
     */
    public static final String STATE_CONNECTING = "STATE_CONNECTING";
    public static final String STATE_ERROR = "STATE_ERROR";
    public static final String STATE_UNAVAILABLE = "STATE_UNAVAILABLE";
    /**
     * Set when the player reaches the end of the stream; like STATE_ERROR, handleActionStop leaves
     * it in place instead of reporting STOPPED.
     */
    public static final String STATE_LOST = "STATE_LOST";
    public static final String STATE_RECONNECTING = "STATE_RECONNECTING";
    public static final String STATE_BUFFERING = "STATE_BUFFERING";
    public static final String STATE_READY = "STATE_READY";
    public static final String STATE_PLAYING = "STATE_PLAYING";
    public static final String STATE_PAUSED = "STATE_PAUSED";
    public static final String STATE_STOPPED = "STATE_STOPPED";

    /**
     * Actions
     */
    public static final String ACTION_SET = "com.norvolor.pipedream.StreamPlayerService.SET";
    /**
     * Values of the "action" extra matched in onStartCommand; any other value reports STATE_ERROR
     * and stops the service.
     */
    public static final String ACTION_PLAY = "com.norvolor.pipedream.StreamPlayerService.PLAY";
    public static final String ACTION_SEEK = "com.norvolor.pipedream.StreamPlayerService.SEEK";
    public static final String ACTION_STOP = "com.norvolor.pipedream.StreamPlayerService.STOP";
    public static final String ACTION_PAUSE = "com.norvolor.pipedream.StreamPlayerService.PAUSE";

    /**
     * State
     */
    private static String state = STATE_READY;
    /**
     * URL of the loaded source; handleActionSet rebuilds the player only when the URL it receives
     * differs from this.
     */
    private String url;
    /**
     * When true, initializeMedia starts playback at once and passes it as force, so refused audio
     * focus does not block it.
     */
    private boolean autoPlay = false;
    /**
     * Position in seconds; seek turns it into milliseconds after rounding up to a whole second.
     */
    private double currentTime = 0;

    /**
     * Core Android and Media Player objects
     */
    private SimpleExoPlayer exoPlayer;
    private MediaSource mediaSource;
    /**
     * Reused by updateCurrentTime as the object getPeriod fills in, so no Period is allocated on
     * each tick.
     */
    private Timeline.Period period;

    /**
     * Core helper objects
     */
    private Handler handler;
    /**
     * The one repeating position broadcaster, kept so pause and stop can remove it from the
     * handler.
     */
    private Runnable currentTimePublisher;


    private static final String WAKE_LOCK_TAG = "com.norvolor.pipedream.StreamPlayerService:wakeLockTag";
    /**
     * Static, so one pair of locks is shared across service instances and can be taken with any
     * Context.
     */
    private static PowerManager.WakeLock cpuLock;
    private static WifiManager.WifiLock wifiLock;

    private static void debug(String msg) {
        if (DEBUG) {
            Log.i("StreamPlayerService", msg);
        }
    }

    /**
     * Each lock is created and acquired only while its field is null, so repeated calls from play
     * and focus gain take it once.
     */
    public static void acquireWakeLocks(Context context) {
        debug("acquireWakeLocks()");

        if (wifiLock == null) {
            wifiLock = ((WifiManager) context.getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, WAKE_LOCK_TAG);
            // Not reference counted, so the single release in releaseWakeLocks frees it.
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
            debug("Wifi lock aquired");
        }

        if (cpuLock == null) {
            // A partial lock keeps the CPU running with the screen off so playback and the
            // position updates continue.
            cpuLock = ((PowerManager) context.getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
            cpuLock.acquire();
            debug("CPU lock aquired");
        }

    }

    /**
     * Nulls both fields after releasing, so the next acquireWakeLocks creates fresh locks; with
     * none held it does nothing.
     */
    private static void releaseWakeLocks() {
        debug("releaseWakeLocks()");

        if (wifiLock != null) {
            wifiLock.release();
            debug("Wifi lock released");
            wifiLock = null;
        }

        if (cpuLock != null) {
            cpuLock.release();
            debug("CPU lock released");
            cpuLock = null;
        }
    }

    /**
     * Event listener for ExoPlayer
     */
    private class ExoPlayerEventListener extends Player.DefaultEventListener {

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Any playback error reports STATE_ERROR and ends the service; the stop path run from
            // onDestroy leaves that status in place.
            debug("onPlayerError(" + error.getMessage() + ")");
            setState(STATE_ERROR);
            stopSelf();
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            debug("onPlayerStateChanged(" + playWhenReady + ", " + playbackState + ")");
            switch (playbackState) {
                case ExoPlayer.STATE_IDLE:
                    debug("onPlayerStateChanged: ExoPlayer.STATE_IDLE");
                    break;
                case ExoPlayer.STATE_BUFFERING:
                    debug("onPlayerStateChanged: ExoPlayer.STATE_BUFFERING");
                    // The first load keeps CONNECTING. After the player has been ready, state is
                    // PLAYING or READY, so only later rebuffering is reported as BUFFERING.
                    if (!state.equals(STATE_CONNECTING)) {
                        setState(STATE_BUFFERING);
                    }
                    break;
                case ExoPlayer.STATE_READY:
                    debug("onPlayerStateChanged: ExoPlayer.STATE_READY");
                    // playWhenReady tells whether ready means playing or loaded but paused.
                    if (playWhenReady) {
                        setState(STATE_PLAYING);
                    } else {
                        setState(STATE_READY);
                    }
                    // Sent on every ready transition, so listeners receive the duration again
                    // after seeks and rebuffers.
                    publishDurationEvent();
                    break;
                case ExoPlayer.STATE_ENDED:
                    debug("onPlayerStateChanged: ExoPlayer.STATE_ENDED");
                    // An ended stream is reported as lost; stopping the service then releases the
                    // player, locks and focus through onDestroy.
                    setState(STATE_LOST);
                    stopSelf();
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        // Created on the thread running onCreate, the main thread, so the publisher's runnables
        // run there as well.
        handler = new Handler();
        period = new Timeline.Period();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        debug("onStartCommand()");

        // A sticky restart after the process was killed brings a null intent and nothing to play.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // A missing "action" extra makes the string switch throw, since switching on a null String
        // raises NullPointerException.
        String action = intent.getStringExtra("action");

        switch (action) {
            case ACTION_PLAY:
                handleActionPlay(intent);
                break;
            case ACTION_SEEK:
                handleActionSeek(intent);
                break;
            case ACTION_STOP:
                handleActionStop();
                break;
            case ACTION_SET:
                handleActionSet(intent);
                break;
            case ACTION_PAUSE:
                handleActionPause(intent);
                break;
            default:
                debug("Unexpected action: " + action);
                setState(STATE_ERROR);
                stopSelf();
                break;
        }

        // Returns the base Service start mode, which is sticky on current targets; that is how the
        // null intent handled above can arrive.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        debug("onDestroy()");
        // Reuses the stop path so the player, publisher, locks and focus are released however the
        // service ends.
        handleActionStop();
        // Passing true also removes the notification posted by moveToForeground.
        stopForeground(true);
        handler = null;
        period = null;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: callers talk to it through intents and hear back through local
        // broadcasts.
        return null;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        debug("onAudioFocusChange(" + focusChange + ")");
        switch (focusChange) {
            // Both transient losses pause without releasing the player, so AUDIOFOCUS_GAIN can
            // resume at the same position; UNAVAILABLE is reported only if it was actually
            // playing.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                debug("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                // no ducking: pause like a transient loss
                try {
                    if(exoPlayerIsPlaying()) setState(STATE_UNAVAILABLE);
                    exoPlayer.setPlayWhenReady(false);
                    releaseWakeLocks();
                } catch (IllegalStateException e) {
                    stopSelf();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                debug("AUDIOFOCUS_LOSS_TRANSIENT");
                // stop, but remember position
                try {
                    if(exoPlayerIsPlaying()) setState(STATE_UNAVAILABLE);
                    exoPlayer.setPlayWhenReady(false);
                    releaseWakeLocks();
                } catch (IllegalStateException e) {
                    stopSelf();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // stop and discard
                try {
                    // A permanent loss drops the player entirely, and the finally block ends the
                    // service even if releasing throws.
                    releaseMediaPlayer();
                    setState(STATE_UNAVAILABLE);
                } catch (IllegalStateException e) {
                } finally {
                    stopSelf();
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                debug("AUDIOFOCUS_GAIN");
                // Resumes what a transient loss paused; focus is abandoned on pause and stop, so no
                // gain follows those.
                if (exoPlayer != null && !exoPlayer.getPlayWhenReady()) {
                    // Takes back the locks that the transient loss released.
                    exoPlayer.setPlayWhenReady(true);
                    acquireWakeLocks(this);
                }
                break;
            default:
        }
    }

    /**
     * True only when a player exists, has data ready and is set to play; a paused or buffering
     * player gives false.
     */
    public boolean exoPlayerIsPlaying() {
        return exoPlayer != null && exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY && exoPlayer.getPlayWhenReady();
    }

    private void handleActionSet(Intent intent) {
        debug("handleActionSet()");

        // The notification is optional; without one moveToForeground leaves the service in the
        // background.
        Notification notification = intent.getParcelableExtra("notification");
        String url = intent.getStringExtra("url");
        // Read before initializeMedia so that a new source can start immediately when this is
        // true.
        autoPlay = intent.getBooleanExtra("autoPlay", false);

        // The same URL keeps the current player and position; a different one replaces the player.
        if (!url.equals(this.url)) {
            debug("new URL: " + url);
            this.url = url;
            initializeMedia();
        }

        // Re-broadcasts the current status so the caller learns the state right after setting the
        // source.
        setState(state);

        moveToForeground(notification);
    }

    private void handleActionPlay(Intent intent) {
        debug("handleActionPlay()");

        Notification notification = intent.getParcelableExtra("notification");
        // force plays even when audio focus is refused.
        boolean force = intent.getBooleanExtra("force", false);
        currentTime = intent.getDoubleExtra("currentTime", 0);


        // An existing player is reused and keeps its source; the url extra is read only when there
        // is no player, as after a stop.
        if (exoPlayer == null) {
            this.url = intent.getStringExtra("url");
            initializeMedia();
        }

        play(force);

        moveToForeground(notification);
    }

    private void handleActionSeek(Intent intent) {
        debug("handleActionSeek()");
        currentTime = intent.getDoubleExtra("currentTime", 0);
        // After a stop there is no player; the module sends the time again with the next play.
        if (exoPlayer != null) seek(currentTime);
    }

    private void handleActionStop() {
        debug("handleActionStop()");
        // stop cancels the publisher and zeroes currentTime before the player is released.
        stop();
        releaseMediaPlayer();
        releaseWakeLocks();
        releaseAudioFocus();
        // Keeps LOST and ERROR, so the stop that follows stopSelf in onDestroy does not hide why
        // playback ended.
        if(state != STATE_LOST && state != STATE_ERROR) setState(STATE_STOPPED);
    }

    private void handleActionPause(Intent intent) {
        debug("handleActionPause()");
        // The player and its source are kept, so a later play only seeks to the time its intent
        // carries and resumes.
        pause();
        releaseWakeLocks();
        releaseAudioFocus();
        setState(STATE_PAUSED);
    }

    private void initializeMedia() {
        debug("initializeMedia()");

        // Releases any previous player first, so at most one player exists at a time.
        releaseMediaPlayer();

        // Adaptive selection uses the bandwidth meter to choose among tracks of differing bitrate.
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        exoPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector);

        exoPlayer.addListener(new ExoPlayerEventListener());

        try {
            // Only builds the source; the player receives it when seek calls prepare.
            mediaSource = newAudioSource();
        } catch (IllegalArgumentException e) {
            debug("Illegal Argument");
            setState(STATE_ERROR);
            stopSelf();
        }

        // autoPlay doubles as force here, so an auto-started stream plays even if focus is
        // refused.
        if (autoPlay) play(autoPlay);
    }


    /**
     * Converts the player position to seconds within the current period by subtracting the
     * period's offset in its window; 5000 ms with a 0 ms offset gives 5.0. The result is also
     * stored in currentTime.
     */
    private double updateCurrentTime() {
        long position = exoPlayer.getCurrentPosition();
        Timeline timeline = exoPlayer.getCurrentTimeline();
        if (!timeline.isEmpty()) {
            position -= timeline.getPeriod(exoPlayer.getCurrentPeriodIndex(), period)
                    .getPositionInWindowMs();
        }

        debug("updateCurrentTime(): " + position);

        currentTime = position / 1000d;

        return currentTime;
    }

    /**
     * Cancels any earlier publisher first, so repeated plays keep one 500 ms loop instead of
     * stacking several.
     */
    private void initializeCurrentTimePublisher() {
        debug("initializeCurrentTimePublisher()");

        releaseCurrentTimePublisher();

        currentTimePublisher = new Runnable() {
            public void run() {
                debug("currentTimePublisher.run()");

                Bundle data = new Bundle();

                data.putDouble("currentTime", updateCurrentTime());

                publishEvent(EVENT_CURRENT_TIME, data);

                // Reposts itself, so the loop runs until releaseCurrentTimePublisher removes it
                // from the handler.
                handler.postDelayed(this, 500);
            }
        };
        // The first tick runs as soon as the handler reaches it, not after a delay.
        handler.post(currentTimePublisher);
    }


    /**
     * The publisher starts and CONNECTING is set before focus is requested, so a refusal leaves
     * UNAVAILABLE as the last status. The source is prepared by the seek before playWhenReady is
     * set, and the locks are taken only once playback goes ahead.
     */
    private void play(boolean force) {
        debug("play()");
        debug("play currentTime: " + currentTime);


        initializeCurrentTimePublisher();

        setState(STATE_CONNECTING);

        if (requestAudioFocus()) {
            debug("Audio request granted");
        } else if (!force) {
            debug("Audio request DENIED");
            setState(STATE_UNAVAILABLE);
            // stopSelf leads to onDestroy, which cancels the publisher started above and releases
            // the player.
            stopSelf();
            return;
        } else {
            debug("Audio request denied but force option supplied, playing anyway");
        }


        seek(currentTime);

        exoPlayer.setPlayWhenReady(true);

        acquireWakeLocks(this);
    }

    /**
     * Rounds up to whole seconds before converting: 12.3 becomes 13 and then 13000 ms. prepare
     * passes false for resetPosition and resetState, so the position just sought is kept.
     */
    private void seek(double currentTime) {
        debug("exoPlayer.seekTo(" + (long) (Math.ceil(currentTime) * 1000) + ")");

        exoPlayer.seekTo((long) (Math.ceil(currentTime) * 1000));
        exoPlayer.prepare(mediaSource, false, false);
    }


    private void moveToForeground(Notification notification) {
        if (notification == null) return;
        startForeground(ONGOING_NOTIFICATION_ID, notification);
    }

    /**
     * Chooses the source from the URL's inferred type. HLS playlists go to HlsMediaSource, and
     * TYPE_OTHER goes to the extractor source, which detects the container from the stream itself.
     */
    private MediaSource newAudioSource() {
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, USER_AGENT), bandwidthMeter);

        final int contentType = Util.inferContentType(url);
        final Uri audioUri = Uri.parse(url);

        switch (contentType) {
            case C.TYPE_DASH:
            case C.TYPE_HLS:

                return new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(audioUri);

            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(audioUri);
            default:
                // Caught in initializeMedia, which reports STATE_ERROR.
                throw new IllegalArgumentException("Unsupported type: " + contentType);
        }
    }

    /**
     * Asks for lasting focus on the music stream; only AUDIOFOCUS_REQUEST_GRANTED counts, and any
     * other result returns false.
     */
    private boolean requestAudioFocus() {
        debug("requestAudioFocus()");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * The parameter shadows the static field, so the assignment names the class. Each call
     * broadcasts, even when the status is unchanged.
     */
    private void setState(String state) {
        debug("setState(" + state + ")");

        StreamPlayerService.state = state;

        Bundle data = new Bundle();

        data.putString("status", state);

        publishEvent(EVENT_STATUS, data);
    }

    /**
     * Formats the length as unpadded hours:minutes:seconds. For example 3725000 ms gives 3725 s:
     * hours 1, minutes 62 - 60 = 2, seconds 3725 - 3720 = 5, so "1:2:5".
     */
    private void publishDurationEvent() {
        debug("publishDurationEvent()");
        // A live stream has no duration to publish.
        if (exoPlayer.getDuration() == C.TIME_UNSET) return;

        Bundle data = new Bundle();

        long duration = exoPlayer.getDuration() / 1000;
        long hours = duration / 60 / 60;
        long minutes = duration / 60 - (hours * 60);
        long seconds = duration - (duration / 60 * 60);

        data.putString("duration", hours + ":" + minutes + ":" + seconds);

        publishEvent(EVENT_DURATION, data);
    }

    /**
     * Wraps the Bundle in a Message, which is Parcelable, under the "message" extra, and receivers
     * read its data. LocalBroadcastManager delivers only inside this app's process. Failures are
     * only logged, so publishing never interrupts playback.
     */
    private void publishEvent(String event, Bundle data) {
        debug("publishEvent(" + event + ")");
        Message msg = Message.obtain();
        msg.setData(data);

        try {
            Intent intent = new Intent(event);
            intent.putExtra("message", msg);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception e) {
            debug("Error publishing event: action: " + event + " data: " + data.toString());
            e.printStackTrace();
        }
    }

    /**
     * Unlike pause, stop(true) also clears the player's loaded media and zeroes currentTime; the
     * player object stays until releaseMediaPlayer.
     */
    private void stop() {
        debug("stop()");
        releaseCurrentTimePublisher();
        if (exoPlayer != null) exoPlayer.stop(true);
        currentTime = 0;
    }

    /**
     * Keeps the player and its buffer; only playWhenReady is cleared and the time updates stop.
     */
    private void pause() {
        debug("pause()");
        releaseCurrentTimePublisher();
        if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
    }

    /**
     * Nulls both fields, so the next set or play builds a new player through initializeMedia.
     */
    private void releaseMediaPlayer() {
        debug("releaseMediaPlayer()");

        if (exoPlayer != null) exoPlayer.release();
        exoPlayer = null;
        mediaSource = null;
    }

    /**
     * Abandons the focus requested with this listener, after which no more focus changes are
     * delivered.
     */
    private void releaseAudioFocus() {
        debug("releaseAudioFocus()");
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Does nothing when no publisher is running.
     */
    private void releaseCurrentTimePublisher() {
        debug("releaseCurrentTimePublisher()");
        if (currentTimePublisher == null) return;
        handler.removeCallbacks(currentTimePublisher);
        currentTimePublisher = null;
    }
}
