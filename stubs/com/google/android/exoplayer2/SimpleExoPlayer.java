/*
 * Stand-in for ExoPlayer 2, which no package registry reached here serves. Only the members that
 * StreamPlayerService calls, and what they need; it makes no sound (no renderer, no audio device).
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Reads its media's duration through the media source, and moves its position with the clock while
 * ready with playWhenReady set, until the media ends.
 */
public class SimpleExoPlayer implements ExoPlayer {
    /**
     * Needs a looper on the constructing thread; ExoPlayer falls back to the main looper.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable ender = () -> setPlaybackState(STATE_ENDED);

    private MediaSource mediaSource;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    /** When the clock last started moving the position; negative while it stands. */
    private long clockStartMs = -1;

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (mediaSource != this.mediaSource || resetState) durationMs = C.TIME_UNSET;
        this.mediaSource = mediaSource;
        setPlaybackState(STATE_BUFFERING);
        if (resetPosition) positionMs = 0;
        handler.post(() -> load(mediaSource));
    }

    private void load(MediaSource source) {
        if (source != mediaSource || playbackState != STATE_BUFFERING) return;
        try {
            if (durationMs == C.TIME_UNSET) durationMs = source.readDurationMs();
        } catch (IOException | RuntimeException e) {
            setPlaybackState(STATE_IDLE);
            ExoPlaybackException error = new ExoPlaybackException(e);
            tellListeners(listener -> listener.onPlayerError(error));
            return;
        }
        positionMs = Math.min(positionMs, end());
        setPlaybackState(STATE_READY);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        holdClock();
        this.playWhenReady = playWhenReady;
        changed();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void seekTo(long positionMs) {
        holdClock();
        this.positionMs = Math.min(positionMs, end());
        startClock();
    }

    @Override
    public long getCurrentPosition() {
        if (clockStartMs < 0) return positionMs;
        return Math.min(end(), positionMs + SystemClock.elapsedRealtime() - clockStartMs);
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public Timeline getCurrentTimeline() {
        // An unknown duration gives an empty timeline here; ExoPlayer gives a live stream a
        // non-empty one.
        return new Timeline(durationMs == C.TIME_UNSET);
    }

    @Override
    public int getCurrentPeriodIndex() {
        return 0;
    }

    @Override
    public void stop(boolean reset) {
        if (reset) {
            mediaSource = null;
            durationMs = C.TIME_UNSET;
            positionMs = 0;
        }
        setPlaybackState(STATE_IDLE);
    }

    @Override
    public void release() {
        holdClock();
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    private void setPlaybackState(int playbackState) {
        holdClock();
        this.playbackState = playbackState;
        changed();
    }

    private void changed() {
        startClock();
        boolean playWhenReady = this.playWhenReady;
        int playbackState = this.playbackState;
        tellListeners(listener -> listener.onPlayerStateChanged(playWhenReady, playbackState));
    }

    /** Listeners hear of events on the player's looper; a released player has none left. */
    private void tellListeners(Consumer<EventListener> event) {
        handler.post(() -> {
            for (EventListener listener : listeners) event.accept(listener);
        });
    }

    /** Stops the clock, keeping the position that it reached. */
    private void holdClock() {
        positionMs = getCurrentPosition();
        clockStartMs = -1;
        handler.removeCallbacks(ender);
    }

    /** Starts the clock while ready to play, and ends the media when it reaches the duration. */
    private void startClock() {
        if (playbackState != STATE_READY || !playWhenReady) return;
        clockStartMs = SystemClock.elapsedRealtime();
        if (durationMs != C.TIME_UNSET) handler.postDelayed(ender, durationMs - positionMs);
    }

    /** Where the media ends: a live stream, whose duration is unknown, never does. */
    private long end() {
        return durationMs == C.TIME_UNSET ? Long.MAX_VALUE : durationMs;
    }
}
