/*
 * Stand-in for ExoPlayer 2, which no package registry reached here serves. Only the members that
 * StreamPlayerService calls, and what they need; it makes no sound (no renderer, no audio device).
 */
package com.google.android.exoplayer2;

public final class C {
    /** A time that is not known yet. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final int TYPE_DASH = 0;
    /**
     * Unlike ExoPlayer, where SS is 1, HLS 2 and other 3.
     */
    public static final int TYPE_HLS = 1;
    public static final int TYPE_OTHER = 2;
    public static final int TYPE_SS = 3;

    private C() {
    }
}
