/*
 * Stand-in for ExoPlayer 2, which no package registry reached here serves. Only the members that
 * StreamPlayerService calls, and what they need; it makes no sound (no renderer, no audio device).
 */
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.google.android.exoplayer2.C;

import java.util.Locale;

public final class Util {
    private Util() {
    }

    /** The application's name and version, then the platform's. */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        // ExoPlayer also appends its library version.
        return applicationName + "/" + versionName + " (Linux; Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * Tells the stream kind from the URL's path: .m3u8 is HLS, .mpd is DASH and .ism(l)[/manifest]
     * is SmoothStreaming.
     */
    public static int inferContentType(String url) {
        // Query is dropped here; ExoPlayer matches the whole string.
        String path = Uri.parse(url).getPath();
        path = path == null ? "" : path.toLowerCase(Locale.ROOT);
        if (path.endsWith(".m3u8")) return C.TYPE_HLS;
        if (path.endsWith(".mpd")) return C.TYPE_DASH;
        if (path.matches(".*\\.isml?(/manifest)?")) return C.TYPE_SS;
        return C.TYPE_OTHER;
    }
}
