/*
 * Stand-in for ExoPlayer 2, which no package registry reached here serves. Only the members that
 * StreamPlayerService calls, and what they need; it makes no sound (no renderer, no audio device).
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A media file: the JDK's audio reader (WAV, AIFF, AU) learns its length. A stream whose header
 * gives none is live, and its duration unknown.
 */
public final class ExtractorMediaSource implements MediaSource {
    private final DataSource dataSource;
    private final Uri uri;

    private ExtractorMediaSource(DataSource dataSource, Uri uri) {
        this.dataSource = dataSource;
        this.uri = uri;
    }

    @Override
    public long readDurationMs() throws IOException {
        // Only formats the JDK's audio reader knows; ExoPlayer's extractors read MP3, MP4, Ogg and
        // more.
        try (InputStream in = new BufferedInputStream(dataSource.open(uri));
             AudioInputStream audio = AudioSystem.getAudioInputStream(in)) {
            long frames = audio.getFrameLength();
            if (frames == AudioSystem.NOT_SPECIFIED) return C.TIME_UNSET;
            return (long) (frames * 1000 / audio.getFormat().getFrameRate());
        } catch (UnsupportedAudioFileException e) {
            throw new IOException(uri + ": " + e.getMessage(), e);
        }
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(dataSourceFactory.createDataSource(), uri);
        }
    }
}
