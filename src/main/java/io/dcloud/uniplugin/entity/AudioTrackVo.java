/*
 * Plain bean for one audio track: a path, a volume and a mute flag, each with a getter and setter.
 * No range check is made on volume here, and toString lists all three fields.
 */
package io.dcloud.uniplugin.entity;

/**
 * 一个音轨：文件路径、音量（0..15）、是否静音
 */
public class AudioTrackVo {
    private String path;
    private int volume;
    private boolean mute;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    @Override
    public String toString() {
        return "AudioTrackVo{path='" + path + "', volume=" + volume + ", mute=" + mute + "}";
    }
}
