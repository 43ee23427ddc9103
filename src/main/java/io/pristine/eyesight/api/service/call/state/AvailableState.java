/*
 * Idle call state that ignores every call event: each handler body is empty, so signalling and ICE
 * callbacks have no effect while it is current, until the service swaps in another state.
 */
package io.pristine.eyesight.api.service.call.state;

import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Message2;
import io.pristine.eyesight.api.service.CallService;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class AvailableState extends CallState {

    private final String logTag;

    public AvailableState(CallService service) {
        // A timeout of 0 skips the countdown in the base constructor, so this state has no timer
        // and never calls onTimeout on its own.
        super(service, 0);
        logTag = "[ CS ] Available -";
    }

    @Override
    public void onDecline(Message2 message2) {

    }

    @Override
    public void onHangup(Message2 message2) {

    }

    @Override
    public void onLocalDescription(SessionDescription sessionDescription) {

    }

    @Override
    public void onCallSetupAck(Message2<String> message2) {

    }

    @Override
    public void onIceConnected() {

    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {

    }

    @Override
    public void onOffer(SessionDescription sessionDescription, String partnerSessionId, Client user) {

    }

    @Override
    public void onAnswer(SessionDescription sessionDescription, String partnerSessionId, Client user) {

    }

    @Override
    public void onCallSetup(Message2<String> message) {

    }

    @Override
    public String toString() {
        return AvailableState.class.getSimpleName();
    }
}
