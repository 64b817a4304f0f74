/*
 * Supplies the system and service numbers placed inside order numbers.
 */
package com.jalvivia.id.sequence.common;

public interface NumberRule {

    String getSystemNumber();

    String getServiceNumber();
}
