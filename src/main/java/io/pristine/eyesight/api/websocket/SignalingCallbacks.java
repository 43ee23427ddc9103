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
    void onSignalingMessage(Map<String, List<String>> message, int priority);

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
        void onOffer(Message2<SessionDescription> message);

        void onAnswer(Message2<SessionDescription> message);

        void onIceCandidate(Message2<IceCandidate> message);

        void onReady();

        /**
         * Raw Message2: the payload type is not fixed by this interface, as with onMute and
         * onRenegotiate.
         */
        void onHangup(Message2 message);

        void onUserJoined(Message2<String> message);

        void onUserLeft(Message2<String> message);

        void onPeerError(Message2<String> message);

        void onPeerName(Message2<String> message);

        void onStreamAdded(Message2<Object> message);

        void onStreamRemoved(Message2<Object> message);

        void onPeerMedia(Message2<String> message);

        void onRoomStatus(Message2<String> message);

        void onMute(Message2 message);

        /**
         * Camera and bitrate changes carry Integer payloads. Most peer and room events carry
         * String.
         */
        void onCameraChanged(Message2<Integer> message);

        void onChatMessage(Message2<String> message);

        void onBitrateChanged(Message2<Integer> message);

        void onRenegotiate(Message2 message);

        void onPeerState(Message2<String> message);
    }

}
