/*
 * A FrameLayout that owns one media layer and one ResizeSurfaceView. Callers call setUp with the
 * url, title and media class, then call startVideo. startVideo releases whichever view played
 * last, builds the media layer by reflection, adds a fresh surface view and starts preparation.
 * The media layer reports back through onVideoSizeKnown and onCompletion, which resize the surface
 * and post messages to the handler given to setHandler. Two statics are shared by all instances:
 * the display type read during measuring, and the last started view, which releaseAllVideos acts
 * on.
 */
package io.dcloud.uniplugin.utils.jzvd;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Constructor;

import io.dcloud.uniplugin.R;

/**
 * 视频播放视图：布局 jz_layout_std 里的 surface_container 放视频画面
 */
public class Jzvd_Cm extends FrameLayout {

    // 1：视频铺满视图；0（默认）：保持宽高比
    private static int videoImageDisplayType = 0;
    // 最后一个开始播放的视图
    private static Jzvd_Cm currentJzvd;

    public String url;
    public String title;
    public int screen;
    /**
     * Must have a public constructor that takes Jzvd_Cm, because startVideo looks it up with
     * getConstructor.
     */
    public Class<? extends JZMediaInterface_Cm> mediaInterfaceClass;
    public JZMediaInterface_Cm mediaInterface;

    protected FrameLayout surfaceContainer;
    protected ResizeSurfaceView surfaceView;
    /**
     * Stays null until setHandler is called; while it is null, size and completion messages are
     * dropped.
     */
    private Handler handler;

    public Jzvd_Cm(Context context) {
        super(context);
        init(context);
    }

    public Jzvd_Cm(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The layout is inflated into this view itself, and surface_container must exist in it,
        // because addSurfaceView uses it without a null check.
        inflate(context, R.layout.jz_layout_std, this);
        surfaceContainer = findViewById(R.id.surface_container);
    }

    public void setUp(String url, String title, int screen, Class<? extends JZMediaInterface_Cm> mediaInterfaceClass) {
        this.url = url;
        this.title = title;
        this.screen = screen;
        this.mediaInterfaceClass = mediaInterfaceClass;
    }

    /**
     * 创建媒体层、加入画面、开始准备（准备好后自动播放）
     */
    public void startVideo() {
        // Releasing first means only one view plays at a time; this includes this same view when
        // startVideo is called again.
        releaseAllVideos();
        try {
            Constructor<? extends JZMediaInterface_Cm> constructor = mediaInterfaceClass.getConstructor(Jzvd_Cm.class);
            // Any reflection failure, such as a missing constructor or an exception thrown inside
            // it, is rethrown unchecked.
            mediaInterface = constructor.newInstance(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        currentJzvd = this;
        // The surface view is added before prepare; its surfaceCreated passes the surface to the
        // media layer whenever the window creates it, which can be before or after preparation
        // ends.
        addSurfaceView();
        mediaInterface.prepare();
    }

    private void addSurfaceView() {
        // Removes any surface left by an earlier start, so only one is ever attached.
        surfaceContainer.removeAllViews();
        surfaceView = new ResizeSurfaceView(getContext());
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mediaInterface != null) {
                    mediaInterface.setSurface(holder.getSurface());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        surfaceContainer.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * 设置画面尺寸：界面传 MATCH_PARENT 时铺满，媒体层传视频的像素尺寸时按比例显示
     */
    public void onVideoSizeChanged(int width, int height) {
        if (surfaceView == null) {
            return;//还没开始播放
        }
        if (width > 0 && height > 0) {
            surfaceView.setVideoSize(width, height);
        } else {
            // A non-positive pair is taken as layout constants such as MATCH_PARENT (-1) or
            // WRAP_CONTENT (-2) and applied directly as the surface view's size.
            surfaceView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        }
    }

    /**
     * 媒体层：视频尺寸已知，调整画面并通知界面（消息 3，arg1 宽 arg2 高）
     */
    void onVideoSizeKnown(int width, int height) {
        onVideoSizeChanged(width, height);
        if (handler != null) {
            handler.obtainMessage(3, width, height).sendToTarget();
        }
    }

    /**
     * 媒体层：播放完成，通知界面（消息 1）
     */
    void onCompletion() {
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }

    public static void setVideoImageDisplayType(int type) {
        videoImageDisplayType = type;
        // Only the last started view is laid out again; other views use the new type the next time
        // they are measured.
        if (currentJzvd != null && currentJzvd.surfaceView != null) {
            currentJzvd.surfaceView.requestLayout();
        }
    }

    /**
     * 释放最后一个开始播放的视图的媒体
     */
    public static void releaseAllVideos() {
        if (currentJzvd != null) {
            if (currentJzvd.mediaInterface != null) {
                currentJzvd.mediaInterface.release();
            }
            // Cleared even when there is no media layer, so a later call does not release the same
            // view again.
            currentJzvd = null;
        }
    }

    /**
     * 按视频宽高比测量的 SurfaceView
     */
    static class ResizeSurfaceView extends SurfaceView {

        private int videoWidth = 0;
        private int videoHeight = 0;

        ResizeSurfaceView(Context context) {
            super(context);
        }

        void setVideoSize(int width, int height) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // getDefaultSize takes the spec size for AT_MOST and EXACTLY, and takes the video size
            // only when the spec is UNSPECIFIED.
            int width = getDefaultSize(videoWidth, widthMeasureSpec);
            int height = getDefaultSize(videoHeight, heightMeasureSpec);
            // Type 1, or an unknown video size, skips the ratio step and fills the whole area.
            if (videoImageDisplayType != 1 && videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
                // 保持比例，放进可用区域
                if ((long) videoWidth * height > (long) width * videoHeight) {
                    // The cross products are compared in long to avoid overflow. For example, a
                    // 1280x720 video in a 1000x1000 area gives 1280*1000 > 1000*720, so height
                    // becomes 1000*720/1280 = 562 and width stays 1000.
                    height = (int) ((long) width * videoHeight / videoWidth);
                } else {
                    width = (int) ((long) height * videoWidth / videoHeight);
                }
            }
            setMeasuredDimension(width, height);
        }
    }
}
