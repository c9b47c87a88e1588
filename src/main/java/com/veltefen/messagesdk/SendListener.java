/*
 * Callback telling whether the message with this mid was acknowledged.
 */
package com.veltefen.messagesdk;

public interface SendListener {
    void sendResult(boolean result, String mid);
}
