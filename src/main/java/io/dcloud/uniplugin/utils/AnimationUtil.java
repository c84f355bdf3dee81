/*
 * Builds 300 ms translate animations measured in the view's own height, so 1f moves a bar down by
 * its full height and -1f moves it up by its full height. Each call returns a new animation. None
 * of them sets fillAfter, so when one ends the view is drawn at its layout position again unless
 * the caller hides it.
 */
package io.dcloud.uniplugin.utils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * 控制栏按自身高度平移的动画
 */
public class AnimationUtil {
    private static final long DURATION = 300;

    /**
     * X stays at 0 at both ends; only Y moves, from fromY to toY self-heights.
     */
    private static TranslateAnimation move(float fromY, float toY) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(DURATION);
        return animation;
    }

    /**
     * 底部栏向下移出
     */
    public static TranslateAnimation moveToViewBottom() {
        return move(0f, 1f);
    }

    /**
     * 底部栏移回原位
     */
    public static TranslateAnimation moveToViewLocation() {
        return move(1f, 0f);
    }

    /**
     * 顶部栏从上方移入
     */
    public static TranslateAnimation topStart() {
        return move(-1f, 0f);
    }

    /**
     * 顶部栏向上移出
     */
    public static TranslateAnimation topEnd() {
        return move(0f, -1f);
    }
}
