/*
 * Minimal logging contract: formatted info messages and plain error messages.
 */
package com.jalvivia.log.interfaces;

public interface Log {

    /**
     * 支持 {} 占位符
     */
    void info(String format, Object... args);

    void error(String message);
}
