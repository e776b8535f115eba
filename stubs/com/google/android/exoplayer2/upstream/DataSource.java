/*
 * Stand-in for ExoPlayer 2, which no package registry reached here serves. Only the members that
 * StreamPlayerService calls, and what they need; it makes no sound (no renderer, no audio device).
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Where media sources read their media from. */
public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    /**
     * Unlike ExoPlayer's open(DataSpec), which returns a length, not a stream.
     */
    InputStream open(Uri uri) throws IOException;
}
