/*
 * Defines the media layer that a Jzvd_Cm drives. startVideo finds the constructor with
 * getConstructor, so a subclass must keep a public constructor that takes exactly Jzvd_Cm. The
 * jzvd field is the back link a subclass uses to read url and to report completion and video size.
 */
package io.dcloud.uniplugin.utils.jzvd;

import android.view.Surface;

/**
 * 播放器的媒体层：由 Jzvd_Cm 通过 (Jzvd_Cm) 构造方法创建，服务于这个播放器视图
 */
public abstract class JZMediaInterface_Cm {

    public Jzvd_Cm jzvd;

    public JZMediaInterface_Cm(Jzvd_Cm jzvd) {
        this.jzvd = jzvd;
    }

    /**
     * 按 jzvd 的 url 设置数据源并异步准备，准备好后开始播放
     */
    public abstract void prepare();

    /**
     * 视频画面输出的 Surface
     */
    public abstract void setSurface(Surface surface);

    public abstract void start();

    public abstract void pause();

    public abstract boolean isPlaying();

    public abstract void seekTo(long time);

    public abstract void release();

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract void setVolume(float leftVolume, float rightVolume);

    /**
     * 音调和速度一起通过 PlaybackParams 设置
     */
    public abstract void setPitch(float pitch, float speed);

    public abstract int getAudioSessionId();

    /**
     * 媒体的轨道数：0 是视频轨，其余是音轨（模式）
     */
    public abstract int getTrackInfos();

    public abstract void selectTrack(int track);
}
