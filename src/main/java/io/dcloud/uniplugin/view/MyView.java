/*
 * Turns touches on a transparent overlay into either a tap or a horizontal seek. onTouchEvent
 * records where the finger went down and whether it ever left the touch-slop square. On release it
 * either calls performClick or hands the horizontal distance to seekByDrag. seekByDrag needs both
 * setters called first; it turns the distance into a target time and posts it to the handler.
 */
package io.dcloud.uniplugin.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import io.dcloud.uniplugin.utils.jzvd.JZMediaInterface_Cm;

/**
 * 盖在视频上的透明视图：点击 = click（界面切换控制栏），横向拖动 = 快进/快退
 */
public class MyView extends View {

    private JZMediaInterface_Cm mediaPlayer;
    private Handler handler;
    /**
     * System touch slop in pixels for this context; movement at or under it in both axes still
     * counts as a tap.
     */
    private final int touchSlop;
    private float downX, downY;
    /**
     * Set once the gesture leaves the slop square and never cleared until the next DOWN, UP or
     * CANCEL, so drifting back near the start still ends as a drag.
     */
    private boolean moved = false;

    public MyView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMediaPlayer(JZMediaInterface_Cm mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on DOWN is what makes the view receive the MOVE and UP of the
                // same gesture.
                downX = event.getX();
                downY = event.getY();
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // 超出 touchSlop 就算拖动，不再算点击
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    moved = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Distances are measured from the DOWN point, and the slop test is repeated here
                // because an UP can arrive past the slop without any MOVE that crossed it.
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    moved = true;
                }
                if (!moved) {
                    performClick();
                } else if (Math.abs(dx) > Math.abs(dy)) {
                    seekByDrag(dx);
                }
                moved = false;
                return true;
            // A cancelled gesture only resets the flag: no click and no seek.
            case MotionEvent.ACTION_CANCEL:
                moved = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * 横向拖动：目标 = 当前进度 + 拖动距离占宽度的比例 × 总时长，限制在 0..总时长
     */
    private void seekByDrag(float dx) {
        // Without a player or handler there is nowhere to seek, and a zero width would divide by
        // zero in the ratio below.
        if (mediaPlayer == null || handler == null || getWidth() == 0) {
            return;
        }
        long duration = mediaPlayer.getDuration();
        // Example: width 1000 px, dx = 500, duration 185432 ms gives 0.5 * 185432 = 92716 ms added
        // to the current position; the long cast truncates toward zero.
        long target = mediaPlayer.getCurrentPosition() + (long) (dx / getWidth() * duration);
        if (target < 0) {
            target = 0;
        }
        if (target > duration) {
            target = duration;
        }
        // Message what = 2 carries the clamped target as a Long; the activity test shows a
        // quarter-to-three-quarter drag moves playback forward by half the duration.
        handler.obtainMessage(2, Long.valueOf(target)).sendToTarget();
    }
}
