/*
 * Event kinds reported to a WebSocketListener, and connection ready states, each paired with a
 * code from 0 to 3.
 */
package io.pristine.eyesight.api.websocket;

public interface WebSocketTypes {
    static enum EventType {
        CONNECT, PING, PONG, DATA, MESSAGE, CLOSE,
        ALERT, ABORT, ERROR
    }

    static enum ReadyState {
        CONNECTING(0), OPEN(1), CLOSING(2), CLOSED(3);

        private int value;

        ReadyState(int value) {
            this.value = value;
        }
    }
}
