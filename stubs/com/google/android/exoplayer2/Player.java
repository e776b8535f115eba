/*
 * Stand-in for ExoPlayer 2, which no package registry reached here serves. Only the members that
 * StreamPlayerService calls, and what they need; it makes no sound (no renderer, no audio device).
 */
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** Told, on the player's looper, of each change of playWhenReady or of the state, and of errors. */
    interface EventListener {
        /**
         * ExoPlayer's listener has more callbacks (timeline, tracks, seeks); this one has only
         * these two.
         */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    abstract class DefaultEventListener implements EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }
    }

    void addListener(EventListener listener);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    void seekTo(long positionMs);

    long getCurrentPosition();

    long getDuration();

    Timeline getCurrentTimeline();

    int getCurrentPeriodIndex();

    void stop(boolean reset);

    void release();
}
