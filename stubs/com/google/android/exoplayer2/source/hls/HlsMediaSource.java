/*
 * Stand-in for ExoPlayer 2, which no package registry reached here serves. Only the members that
 * StreamPlayerService calls, and what they need; it makes no sound (no renderer, no audio device).
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** An HLS media playlist: its duration is the sum of its segments' #EXTINF durations. */
public final class HlsMediaSource implements MediaSource {
    private final DataSource dataSource;
    private final Uri uri;

    private HlsMediaSource(DataSource dataSource, Uri uri) {
        this.dataSource = dataSource;
        this.uri = uri;
    }

    @Override
    public long readDurationMs() throws IOException {
        try (BufferedReader playlist = new BufferedReader(
                new InputStreamReader(dataSource.open(uri), StandardCharsets.UTF_8))) {
            String line = playlist.readLine();
            if (line == null || !line.trim().equals("#EXTM3U")) throw new IOException(uri + ": not an HLS playlist");
            double seconds = 0;
            while ((line = playlist.readLine()) != null) {
                if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
            }
            // Master playlists give 0 and ones without #EXT-X-ENDLIST a fixed length; ExoPlayer
            // follows variants and plays the latter as live.
            return Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            throw new IOException(uri + ": bad segment duration", e);
        }
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(dataSourceFactory.createDataSource(), uri);
        }
    }
}
