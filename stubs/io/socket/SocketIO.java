/*
 * Stand-in for the old io.socket SocketIO client (no registry serves it): only the members that
 * the app calls, handing on to the served io.socket:socket.io-client.
 */
package io.socket;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.MalformedURLException;

public class SocketIO {
	private final String mUrl;
	private Socket mSocket;

	/**
	 * The URL is not parsed, so a malformed URL never throws here, unlike in the old client.
	 */
	public SocketIO(String url) throws MalformedURLException {
		mUrl = url;
	}

	/** Connects once; the caller reconnects on its own, as the old client left it to do. */
	public void connect(final IOCallback callback) {
		IO.Options options = new IO.Options();
		options.forceNew = true;
		options.reconnection = false;
		try {
			mSocket = IO.socket(mUrl, options);
		} catch (Exception e) {
			callback.onError(new SocketIOException(e.getMessage()));
			return;
		}
		mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				callback.onConnect();
			}
		});
		mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				callback.onDisconnect();
			}
		});
		mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				callback.onError(new SocketIOException(args.length > 0 ? String.valueOf(args[0]) : "connect error"));
			}
		});
		mSocket.onAnyIncoming(new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				Object[] rest = new Object[args.length - 1];
				System.arraycopy(args, 1, rest, 0, rest.length);
				// The ack is always null and onMessage is never called, whereas the old client
				// passed acknowledgements and delivered plain messages.
				callback.on((String) args[0], null, rest);
			}
		});
		mSocket.connect();
	}

	public void disconnect() {
		mSocket.disconnect();
	}

	public boolean isConnected() {
		return mSocket != null && mSocket.connected();
	}

	public void emit(String event, Object... args) {
		mSocket.emit(event, args);
	}
}
