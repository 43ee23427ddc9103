/*
 * Outgoing call phase after the first callee acknowledged setup: it sends the local offer and ICE
 * candidates to every acknowledging session and buffers candidates so late acknowledgers get them
 * too. Each later ack or new candidate restarts the 15 second countdown inherited from CallState.
 */
package io.pristine.eyesight.api.service.call.state;

import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Message2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class CallingState extends CallState {

    /**
     * Keeps candidates in arrival order so they are replayed to later sessions in the order they
     * were gathered.
     */
    private final Set<IceCandidate> pendingCandidates;

    /**
     * Starts with the first acknowledging session, and later acks append to it. The maps built in
     * onLocalDescription, onIceCandidate and onDecline hold this same list, not a copy.
     */
    private final List<String> sessionIds;

    private SessionDescription offerDescription;

    private final String logTag;

    public CallingState(CallState state, Message2<String> ack, SessionDescription sessionDescription) {
        super(state, 15_000);
        logTag = "[ CS ] Caling -";
        this.pendingCandidates = new LinkedHashSet<>();
        this.sessionIds = new ArrayList<>();
        this.offerDescription = sessionDescription;
        this.sessionIds.add(ack.getFrom());
        // When Contacting already had the local description, the offer goes out at once; otherwise
        // it waits for onLocalDescription.
        if(sessionDescription != null)
            onLocalDescription(sessionDescription);
    }

    @Override
    public void onCallSetup(Message2<String> message) {

    }

    /**
     * A further session acknowledged: the offer, if known, and every buffered candidate go only to
     * that sender, so earlier sessions are not sent them twice.
     */
    @Override
    public void onCallSetupAck(Message2<String> ack) {
        timer.cancel();
        timer.start();
        String from = ack.getFrom();
        List<String> to = new ArrayList<>();
        to.add(from);
        Map<String, List<String>> map = new HashMap<>();
        map.put("sessionIds", to);
        if(offerDescription != null)
            apiService.getWebSocketClient().sendCallOffer(map, offerDescription);
        sessionIds.add(from);
        for(IceCandidate candidate : pendingCandidates) {
            apiService.getWebSocketClient().sendIce(map, candidate);
        }
    }

    @Override
    public void onHangup(Message2 m) {

    }

    @Override
    public void onLocalDescription(SessionDescription sessionDescription) {
        this.offerDescription = sessionDescription;
        Map<String, List<String>> map = new HashMap<>();
        map.put("sessionIds", sessionIds);
        apiService.getWebSocketClient().sendCallOffer(map, offerDescription);
        // Candidates gathered before the offer existed are sent again after it, to every known
        // session.
        for(IceCandidate candidate : pendingCandidates) {
            apiService.getWebSocketClient().sendIce(map, candidate);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        timer.cancel();
        timer.start();
        // Kept for the sessions that ack later and for the offer still to come.
        pendingCandidates.add(iceCandidate);
        Map<String, List<String>> map = new HashMap<>();
        map.put("sessionIds", sessionIds);
        apiService.getWebSocketClient().sendIce(map, iceCandidate);
    }

    @Override
    public void onIceConnected() {

    }

    @Override
    public void onOffer(SessionDescription sessionDescription, String from, Client to) {

    }

    @Override
    public void onAnswer(SessionDescription sessionDescription, String from, Client to) {

    }

    /**
     * Drops the declining session and sends an OFFER abort to the sessions still listed; a sender
     * not in the list leaves it unchanged.
     */
    @Override
    public void onDecline(Message2 message2) {
        String from = message2.getFrom();
        sessionIds.remove(from);
        Map<String, List<String>> map = new HashMap<>();
        map.put("sessionIds", sessionIds);
        apiService.getWebSocketClient().sendAbort(map, "OFFER");
    }

    @Override
    public String toString() {
        return CallingState.class.getSimpleName();
    }
}
