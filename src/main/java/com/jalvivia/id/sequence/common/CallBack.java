/*
 * Refills a double-buffered queue for the business code it reports.
 */
package com.jalvivia.id.sequence.common;

public interface CallBack {

    void call(DoubleBufferQueue doubleQueue, String bizCode);

    String getBizCode();
}
