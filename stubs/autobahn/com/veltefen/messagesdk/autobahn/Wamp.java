package com.veltefen.messagesdk.autobahn;

/**
 * Small replacement for the Autobahn|Android WAMP interface: only its
 * connection handler.
 */
public interface Wamp {

	interface ConnectionHandler {

		void onOpen();

		void onClose(int code, String reason);
	}
}
