/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.jalvivia.exception.common;

/**
 * 业务异常
 */
public class ApplicationException extends RuntimeException {

    public ApplicationException(String message) {
        super(message);
    }
}
