/*
 * Stand-in for ExoPlayer 2, which no package registry reached here serves. Only the members that
 * StreamPlayerService calls, and what they need; it makes no sound (no renderer, no audio device).
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

/**
 * ExoPlayer's MediaSource has no readDurationMs.
 */
public interface MediaSource {
    /** Reads the media through the source's data source and tells its duration. */
    long readDurationMs() throws IOException;
}
