/*
 * Adapts an SLF4J logger for the given class to the project's Log interface through an anonymous
 * class.
 */
package com.jalvivia.log.factory;

import com.jalvivia.log.interfaces.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志工厂，基于slf4j
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        // Looked up once per getLog call and captured by the anonymous Log, so each returned Log
        // reuses it.
        final Logger logger = LoggerFactory.getLogger(clazz);
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                logger.info(format, args);
            }

            @Override
            public void error(String message) {
                logger.error(message);
            }
        };
    }
}
