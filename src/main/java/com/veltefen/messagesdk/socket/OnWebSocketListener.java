/*
 * Callbacks for a connection's lifecycle and for each incoming text frame.
 */
package com.veltefen.messagesdk.socket;

public interface OnWebSocketListener {
    void onConnect();

    void onDisConnect();

    void onError();

    void onMessage(String message);
}
