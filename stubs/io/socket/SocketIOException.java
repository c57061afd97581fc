/*
 * Stand-in for the old io.socket client's error type (see SocketIO in this folder).
 */
package io.socket;

public class SocketIOException extends Exception {
	public SocketIOException(String message) {
		super(message);
	}
}
