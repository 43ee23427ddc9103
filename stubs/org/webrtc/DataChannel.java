// Stand-in for the WebRTC library (org.webrtc): a data channel carried on its peer connection's
// loopback TCP link; messages arrive whole and in order.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class DataChannel {
    public static class Init {
    }

    /**
     * close() goes straight to CLOSED; the library's channel passes through CLOSING first.
     */
    public enum State { CONNECTING, OPEN, CLOSED }

    /**
     * The library passes the previous buffered amount to onBufferedAmountChange, not the current
     * one as here.
     */
    public interface Observer {
        /** amount is what is still unsent now. */
        void onBufferedAmountChange(long amount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    final String label;
    final AtomicLong buffered = new AtomicLong();
    private final PeerConnection connection;
    volatile Observer observer;
    private volatile State state = State.CONNECTING;

    DataChannel(PeerConnection connection, String label) {
        this.connection = connection;
        this.label = label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public State state() {
        return state;
    }

    public long bufferedAmount() {
        return buffered.get();
    }

    public boolean send(Buffer buffer) {
        return connection.send(this, buffer);
    }

    public void close() {
        set(State.CLOSED);
    }

    public void dispose() {
        observer = null;
    }

    void set(State newState) {
        if (state == newState || state == State.CLOSED) {
            return;
        }
        state = newState;
        connection.post(() -> {
            Observer o = observer;
            if (o != null) {
                o.onStateChange();
            }
        });
    }
}
