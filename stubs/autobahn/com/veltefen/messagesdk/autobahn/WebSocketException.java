package com.veltefen.messagesdk.autobahn;

/**
 * Small replacement for the Autobahn|Android WebSocket exception.
 */
public class WebSocketException extends Exception {

	public WebSocketException(String message) {
		super(message);
	}
}
