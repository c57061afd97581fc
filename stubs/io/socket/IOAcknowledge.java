/*
 * Stand-in for the old io.socket client's acknowledge type (see SocketIO in this folder); the app
 * only passes it along.
 */
package io.socket;

/**
 * Has no ack method, unlike the old client's interface.
 */
public interface IOAcknowledge {
}
