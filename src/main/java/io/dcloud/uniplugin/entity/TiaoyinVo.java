/*
 * Immutable pair of a tiaoyin name and its int value, set once in the constructor and read through
 * getters.
 */
package io.dcloud.uniplugin.entity;

/**
 * 调音：调名和移调的半音数
 */
public class TiaoyinVo {
    private String tiaoyin;
    private int value;

    public TiaoyinVo(String tiaoyin, int value) {
        this.tiaoyin = tiaoyin;
        this.value = value;
    }

    public String getTiaoyin() {
        return tiaoyin;
    }

    public int getValue() {
        return value;
    }
}
