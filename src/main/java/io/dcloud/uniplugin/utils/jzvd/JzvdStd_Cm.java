/*
 * Adds no behaviour of its own; both constructors pass straight to Jzvd_Cm, and the two-argument
 * one is the one that layout inflation uses.
 */
package io.dcloud.uniplugin.utils.jzvd;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 界面布局里使用的播放器视图
 */
public class JzvdStd_Cm extends Jzvd_Cm {

    public JzvdStd_Cm(Context context) {
        super(context);
    }

    public JzvdStd_Cm(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
