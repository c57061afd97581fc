/*
 * Stand-in for the old io.socket client's callback interface (see SocketIO in this folder).
 */
package io.socket;

import org.json.JSONObject;

public interface IOCallback {
	void on(String event, IOAcknowledge ack, Object... args);

	void onConnect();

	void onDisconnect();

	void onError(SocketIOException socketIOException);

	void onMessage(JSONObject json, IOAcknowledge ack);

	void onMessage(String data, IOAcknowledge ack);
}
