package com.galnenor.iot.lilly.permission;

/**
 * Ordinals run H=0, M=1, L=2, from high to low.
 */
public enum Level {

    /**
     * 高级, 中级, 低级
     */
    H, M, L
}
