/*
 * Established call phase: it has no countdown and reacts only to a hangup from the partner
 * session, which returns the service to the idle state; every other event is ignored.
 */
package io.pristine.eyesight.api.service.call.state;

import android.text.TextUtils;

import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Message2;

import java.util.HashMap;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class ConnectedState extends CallState {

    /**
     * Uses the copy constructor without a timeout, so the previous phase's timer is cancelled and
     * none replaces it.
     */
    public ConnectedState(CallState state) {
        super(state);
    }

    /**
     * TextUtils.equals also matches two nulls, so with no partner id a hangup whose sender is null
     * still ends the call; hangups from other sessions are dropped.
     */
    @Override
    public void onHangup(final Message2 m) {
        if(TextUtils.equals(partnerSessionId, m.getFrom())) {
            FileLogger.debug("[ CS ] Connected -", "Hangup", new HashMap<String, Object>() {{
                put("from", m.getFrom());
            }});
            service.setCallState(new AvailableState(service));
        }
    }

    @Override
    public void onLocalDescription(SessionDescription sessionDescription) {

    }

    @Override
    public void onDecline(Message2 message2) {

    }

    @Override
    public void onOffer(SessionDescription sessionDescription, String from, Client to) {

    }

    @Override
    public void onCallSetup(Message2<String> message) {

    }

    @Override
    public void onCallSetupAck(Message2<String> message) {

    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {

    }

    @Override
    public void onIceConnected() {

    }

    @Override
    public void onAnswer(SessionDescription sessionDescription, String from, Client to) {

    }

    @Override
    public String toString() {
        return ConnectedState.class.getSimpleName();
    }
}
