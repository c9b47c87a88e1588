package com.veltefen.messagesdk.autobahn;

/**
 * Small replacement for the Autobahn|Android WebSocket options: only the
 * reconnect interval, in milliseconds, after a connection is lost.
 */
public class WebSocketOptions {

	private int mReconnectInterval;

	public int getReconnectInterval() {
		return mReconnectInterval;
	}

	public void setReconnectInterval(int reconnectInterval) {
		mReconnectInterval = reconnectInterval;
	}
}
