/*
 * Stand-in for ExoPlayer 2, which no package registry reached here serves. Only the members that
 * StreamPlayerService calls, and what they need; it makes no sound (no renderer, no audio device).
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

/** Reads http(s) URLs with the given user agent, and any other through the content resolver (file: included). */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final String userAgent;

    /**
     * The meter is ignored here.
     */
    public DefaultDataSourceFactory(Context context, String userAgent, BandwidthMeter listener) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return uri -> {
            if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
                // asset: URIs fail here, unlike ExoPlayer's asset reader.
                return context.getContentResolver().openInputStream(uri);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            return connection.getInputStream();
        };
    }
}
