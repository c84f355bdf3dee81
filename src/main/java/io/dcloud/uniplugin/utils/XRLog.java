/*
 * Sends debug messages to Logcat under the tag "XRLog".
 */
package io.dcloud.uniplugin.utils;

import android.util.Log;

/**
 * 调试日志
 */
public class XRLog {
    private static final String TAG = "XRLog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
