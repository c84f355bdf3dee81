/*
 * Static helpers used by the screens: a single static ProgressDialog slot, circular slicing of
 * string arrays, null filtering and a 1000 ms gap check between calls. The dialog and the last
 * call time are static fields, so every caller in the process shares them.
 */
package io.dcloud.uniplugin.utils;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Utils {
    private static ProgressDialog loadDialog;
    private static long lastClickTime = 0;

    /**
     * 加载框，只保留一个
     */
    public static void showLoadDialog(Context context, String msg) {
        loadDialog = new ProgressDialog(context);
        loadDialog.setMessage(msg);
        loadDialog.setCancelable(false);
        loadDialog.show();
    }

    public static void dismissLoadDialog() {
        if (loadDialog != null) {
            loadDialog.dismiss();
            loadDialog = null;
        }
    }

    /**
     * 取环形数组 from..to（含两端），越过末尾从头接上
     */
    public static String[] getCircularArray(String[] a, int from, int to) {
        // Adding a.length before % keeps the count non-negative when to < from. With length 12,
        // from 10 and to 1, the count is (1 - 10 + 12) % 12 + 1 = 4 items: indexes 10, 11, 0, 1.
        // from == to gives one item, and an empty array throws ArithmeticException.
        int count = (to - from + a.length) % a.length + 1;
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = a[(from + i) % a.length];
        }
        return result;
    }

    public static String[] removeNullElements(String[] a) {
        List<String> list = new ArrayList<>();
        for (String s : a) {
            if (s != null) {
                list.add(s);
            }
        }
        // The order of the non-null items is kept.
        return list.toArray(new String[0]);
    }

    /**
     * 距上次调用不少于 1000 ms 时返回 true
     */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        // The time is stored on every call, whether it passes or not, so calls made 600 ms apart
        // keep returning false after the first one. The first call always returns true because
        // lastClickTime starts at 0.
        boolean pass = now - lastClickTime >= 1000;
        lastClickTime = now;
        return pass;
    }
}
