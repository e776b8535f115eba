/*
 * Stand-in for ExoPlayer 2, which no package registry reached here serves. Only the members that
 * StreamPlayerService calls, and what they need; it makes no sound (no renderer, no audio device).
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    /** A player on the looper of the calling thread. */
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        // Both arguments are ignored here; ExoPlayer renders through them.
        return new SimpleExoPlayer();
    }
}
