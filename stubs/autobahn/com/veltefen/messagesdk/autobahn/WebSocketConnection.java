package com.veltefen.messagesdk.autobahn;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Small replacement for the Autobahn|Android WebSocket connection, handing on
 * to Java-WebSocket's client: a new client for each connect, whose open, text
 * and close reach the handler. A connection that was open and is lost without
 * disconnect() is opened again after the options' reconnect interval.
 */
public class WebSocketConnection implements WebSocket {

	private static final ScheduledExecutorService RECONNECT = Executors.newSingleThreadScheduledExecutor();

	private volatile WebSocketClient mClient;
	private volatile boolean mDisconnected;

	@Override
	public void connect(String wsUri, WebSocketConnectionHandler handler, WebSocketOptions options)
			throws WebSocketException {
		if (isConnected()) {
			throw new WebSocketException("already connected");
		}
		try {
			URI uri = new URI(wsUri);
			mDisconnected = false;
			open(uri, handler, options);
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new WebSocketException(e.toString());
		}
	}

	private void open(final URI uri, final WebSocketConnectionHandler handler, final WebSocketOptions options) {
		mClient = new WebSocketClient(uri) {
			private boolean mOpened;

			@Override
			public void onOpen(ServerHandshake handshake) {
				mOpened = true;
				handler.onOpen();
			}

			@Override
			public void onMessage(String message) {
				handler.onTextMessage(message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				handler.onClose(code, reason);
				// A reconnect interval of 0 still schedules a reopen here, at once, whereas
				// Autobahn's own connection reconnects only when the interval is above 0.
				if (mOpened && !mDisconnected) {
					RECONNECT.schedule(() -> {
						if (mClient == this && !mDisconnected) {
							open(uri, handler, options);
						}
					}, options.getReconnectInterval(), TimeUnit.MILLISECONDS);
				}
			}

			@Override
			public void onError(Exception ex) {
			}
		};
		mClient.connect();
	}

	@Override
	public void disconnect() {
		mDisconnected = true;
		if (mClient != null) {
			mClient.close();
		}
	}

	@Override
	public boolean isConnected() {
		return mClient != null && mClient.isOpen();
	}

	@Override
	public void sendTextMessage(String payload) {
		mClient.send(payload);
	}

	@Override
	public void sendPing() {
		mClient.sendPing();
	}
}
