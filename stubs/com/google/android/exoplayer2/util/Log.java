package com.google.android.exoplayer2.util;

/**
 * Stand-in for ExoPlayer's Log (ExoPlayer is not served by the registries reached here): hands
 * on to android.util.Log.
 */
public final class Log {
    private Log() {
    }

    public static void i(String tag, String message) {
        // Always logs, unlike ExoPlayer's Log, which checks its set log level first.
        android.util.Log.i(tag, message);
    }
}
