/*
 * Wraps one WebSocketConnection, created along with the client, and passes its open, text-message
 * and close callbacks on to an OnWebSocketListener. connect must run first. sendMessage, sendPing
 * and disconnect each check isConnected and do nothing otherwise, so a message sent before the
 * socket opens is dropped, not queued.
 */
package com.veltefen.messagesdk.socket;

import com.veltefen.messagesdk.autobahn.WebSocket;
import com.veltefen.messagesdk.autobahn.WebSocketConnection;
import com.veltefen.messagesdk.autobahn.WebSocketConnectionHandler;
import com.veltefen.messagesdk.autobahn.WebSocketException;
import com.veltefen.messagesdk.autobahn.WebSocketOptions;
import com.veltefen.messagesdk.utils.LogUtil;

public final class WebSocketClient {

	private static final String TAG = WebSocketClient.class.getName();
	/**
	 * May be null. Every callback checks it before forwarding, so with a null listener events are
	 * only logged and then discarded.
	 */
	private OnWebSocketListener mListener;

	private final WebSocket mConnection = new WebSocketConnection();

	public WebSocketClient(OnWebSocketListener listener) {
		mListener = listener;
	}

	public void connect(String wsuri) throws Exception{
		try {
			WebSocketOptions mOptions = new WebSocketOptions();
			// The reconnect interval of 250 applies only through the options passed to this
			// connect call.
			mOptions.setReconnectInterval(250);
			mConnection.connect(wsuri,new WebSocketConnectionHandler(){
				@Override
				public void onOpen() {
					LogUtil.w(TAG,"onOpen");
					if(mListener!=null){
						mListener.onConnect();
					}
				}

				@Override
				public void onTextMessage(String payload) {
					LogUtil.w(TAG,"onTextMessage:"+payload);
					if(mListener!=null){
						mListener.onMessage(payload);
					}
				}

				@Override
				public void onClose(int code, String reason) {
					LogUtil.w(TAG,"onClose code:"+code+";onClose reason:"+reason);
					if(mListener!=null){
						mListener.onDisConnect();
					}
				}
			},mOptions);
		} catch (WebSocketException e) {
			// Only WebSocketException is logged here before it is rethrown. Other exceptions leave
			// connect without a log line.
			LogUtil.e(TAG,e.toString());
			throw e;
		}
	}

	public void disconnect() {
		LogUtil.w(TAG,"web socket disconnect");
		if (mConnection.isConnected()) {
			mConnection.disconnect();
		}
	}

	public void sendMessage(String msg) {
		if (mConnection.isConnected()) {
			mConnection.sendTextMessage(msg);
		}
	}

	public void sendPing() {
		if(mConnection.isConnected()){
			mConnection.sendPing();
		}
	}
}
