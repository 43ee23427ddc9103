/*
 * First phase of an outgoing call: building it sends a call setup to the remote user's id and
 * starts a 10 second countdown. It keeps any local description that arrives meanwhile and, on the
 * first setup acknowledgement, hands both to CallingState.
 */
package io.pristine.eyesight.api.service.call.state;

import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Message2;
import io.pristine.eyesight.api.service.CallService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class ContactingState extends CallState {

    private SessionDescription localDescription;

    private final String logTag;

    public ContactingState(CallService service, Client user) {
        super(service, 10_000);
        logTag = "[ CS ] Contacting -";
        // Stored so onTimeout can cancel the notification keyed by this user's hash.
        this.remoteUser = user;
        FileLogger.info(logTag, "Allocated Contacting with timeout of 10000ms");
        List<String> userId = new ArrayList<>();
        userId.add(user.userId);
        Map<String, List<String>> map = new HashMap<>();
        map.put("userIds", userId);
        // Addresses the setup by user id with an empty payload, because session ids are only
        // learned from the acks.
        apiService.getWebSocketClient().sendCallSetup(map, "");
    }

    @Override
    public void onDecline(Message2 m) {

    }

    @Override
    public void onOffer(SessionDescription sessionDescription, String from, Client to) {

    }

    @Override
    public void onCallSetup(Message2<String> message) {

    }

    @Override
    public void onHangup(Message2 m) {

    }

    @Override
    public void onLocalDescription(SessionDescription sessionDescription) {
        localDescription = sessionDescription;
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
    public void onCallSetupAck(Message2<String> message) {
        FileLogger.debug(logTag, "On Call Setup Ack received. Go to Calling.");
        // localDescription may still be null here; CallingState then sends the offer once
        // onLocalDescription arrives.
        service.setCallState(new CallingState(this, message, localDescription));
    }

    @Override
    public String toString() {
        return ContactingState.class.getSimpleName();
    }
}
