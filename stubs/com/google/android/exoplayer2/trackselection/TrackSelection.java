/*
 * Stand-in for ExoPlayer 2, which no package registry reached here serves. Only the members that
 * StreamPlayerService calls, and what they need; it makes no sound (no renderer, no audio device).
 */
package com.google.android.exoplayer2.trackselection;

/** Track selection and bandwidth carry no behaviour here. */
public interface TrackSelection {
    interface Factory {
    }
}
