/*
 * Declares a listener that receives one message as a string.
 */
package com.pelrerix.callback;

public interface SmsListener {
    void messageReceived(String msg);
}
