/*
 * Stand-in for ExoPlayer 2, which no package registry reached here serves. Only the members that
 * StreamPlayerService calls, and what they need; it makes no sound (no renderer, no audio device).
 */
package com.google.android.exoplayer2;

/** The media that a player has prepared: none, or one period that starts its window. */
public final class Timeline {
    private final boolean empty;

    Timeline(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }

    public Period getPeriod(int periodIndex, Period period) {
        if (empty || periodIndex != 0) throw new IndexOutOfBoundsException("period " + periodIndex);
        // Always 0 here; ExoPlayer's can differ for live streams.
        period.positionInWindowMs = 0;
        return period;
    }

    public static final class Period {
        private long positionInWindowMs;

        public long getPositionInWindowMs() {
            return positionInWindowMs;
        }
    }
}
