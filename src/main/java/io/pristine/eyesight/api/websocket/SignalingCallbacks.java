package io.pristine.eyesight.api.websocket;

import io.pristine.eyesight.api.model.Message2;

import java.util.List;
import java.util.Map;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Callback interfaces for signaling messages.
 */

public interface SignalingCallbacks {

    /**
     * Each key maps to a list of values.
     */
    void sendZoom(Map<String, List<String>> recipients, int zoom);

    /**
     * Notified when the connection is made or lost.
     */
    interface SignalingStateListener {
        void onConnected();

        void onDisconnected();
    }

    /**
     * Incoming messages delivered by event type.
     */
    interface SignalingEvents {
        /**
         * Session descriptions and ICE candidates use the org.webrtc types.
         */
        void onAnswer(Message2<SessionDescription> message);

        void onOffer(Message2<SessionDescription> message);

        void onIceCandidate(Message2<IceCandidate> message);

        void onDisconnect();

        /**
         * Raw Message2: the payload type is not fixed by this interface, as with onAlert and
         * onHangup.
         */
        void onSnapshot(Message2 message);

        void onConnect(Message2<String> message);

        void onPong(Message2<String> message);

        void onIgnore(Message2<String> message);

        void onCallSetup(Message2<String> message);

        void onAnnotation(Message2<Object> message);

        void onAvState(Message2<Object> message);

        void onChat(Message2<String> message);

        void onAbort(Message2<String> message);

        void onAlert(Message2 message);

        /**
         * Errors and zoom levels carry Integer payloads. Most other events carry String.
         */
        void onError(Message2<Integer> message);

        void onSessionHashUpdated(Message2<String> message);

        void onZoom(Message2<Integer> message);

        void onHangup(Message2 message);

        void onCallSetupAck(Message2<String> message);
    }

}
