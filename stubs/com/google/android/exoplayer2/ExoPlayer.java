/*
 * Stand-in for ExoPlayer 2, which no package registry reached here serves. Only the members that
 * StreamPlayerService calls, and what they need; it makes no sound (no renderer, no audio device).
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {
    void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState);
}
