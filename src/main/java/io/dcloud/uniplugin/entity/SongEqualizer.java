/*
 * Immutable holder for one equalizer band's value, kept as a string such as "-2" or "10".
 */
package io.dcloud.uniplugin.entity;

/**
 * 均衡器一个频段的值（dB）
 */
public class SongEqualizer {
    private String value;

    public SongEqualizer(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
