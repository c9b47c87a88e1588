package com.veltefen.messagesdk.autobahn;

/**
 * Small replacement for the Autobahn|Android WebSocket interface, which is not
 * served from a package registry: only the members that the SDK calls.
 */
public interface WebSocket {

	void connect(String wsUri, WebSocketConnectionHandler handler, WebSocketOptions options)
			throws WebSocketException;

	void disconnect();

	boolean isConnected();

	void sendTextMessage(String payload);

	void sendPing();
}
