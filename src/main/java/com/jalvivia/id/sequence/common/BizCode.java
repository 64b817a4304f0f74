/*
 * Names a business sequence; getName is the key for the queue lookup.
 */
package com.jalvivia.id.sequence.common;

public interface BizCode {
    String getName();
}
