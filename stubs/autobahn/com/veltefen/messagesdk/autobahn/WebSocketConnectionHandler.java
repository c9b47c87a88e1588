package com.veltefen.messagesdk.autobahn;

/**
 * Small replacement for the Autobahn|Android WebSocket connection handler:
 * an empty implementation whose methods a caller overrides.
 */
public class WebSocketConnectionHandler {

	public void onOpen() {
	}

	public void onTextMessage(String payload) {
	}

	public void onClose(int code, String reason) {
	}
}
