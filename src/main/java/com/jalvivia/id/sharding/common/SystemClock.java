/*
 * Thin static wrapper returning epoch milliseconds from System.currentTimeMillis.
 */
package com.jalvivia.id.sharding.common;

/**
 * 系统时钟
 */
public class SystemClock {

    /**
     * 当前时间毫秒数
     */
    public static long now() {
        return System.currentTimeMillis();
    }
}
