package com.veltefen.messagesdk.autobahn;

/**
 * WAMP connection handler empty implementation.
 */
public class WampConnectionHandler implements Wamp.ConnectionHandler {

	/**
	 * @see com.veltefen.messagesdk.autobahn.Wamp.ConnectionHandler#onOpen()
	 */
	@Override
	public void onOpen() {
	}

	/**
	 * @see com.veltefen.messagesdk.autobahn.Wamp.ConnectionHandler#onClose(int, java.lang.String)
	 */
	@Override
	public void onClose(int code, String reason) {
	}
}
