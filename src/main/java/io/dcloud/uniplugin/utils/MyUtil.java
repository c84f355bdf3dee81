/*
 * Formats a length in ms for display. Part seconds are dropped rather than rounded, so 59999 ms
 * shows "00:59", and minutes past 99 print with three digits.
 */
package io.dcloud.uniplugin.utils;

import java.util.Locale;

public class MyUtil {

    /**
     * 毫秒转 "mm:ss"，例如 185432 为 "03:05"
     */
    public static String getTimeStr(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
