/*
 * Phase that waits for the ICE link. It forwards local ICE candidates to the single partner
 * session, restarting its 15 second countdown on each, and moves to ConnectedState once ICE
 * connects. A hangup from the partner closes the RTC client, or shuts the service down when none
 * exists, and returns to the idle state.
 */
package io.pristine.eyesight.api.service.call.state;

import android.text.TextUtils;

import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Message2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class ConnectingState extends CallState {

    /**
     * Holds the sessionIds address used for every sendIce call; it stays empty when no partner id
     * is known.
     */
    private final Map<String, List<String>> sessionIdMap;

    private final String logTag;

    /**
     * this(state) first builds the map from the inherited partner id, then the given id replaces
     * it; e.g. inherited null and given p1 logs the warning once and ends with sessionIds = [p1].
     */
    public ConnectingState(CallState state, String partnerSessionId) {
        this(state);
        this.partnerSessionId = partnerSessionId;
        if(partnerSessionId != null) {
            List<String> list = new ArrayList<>();
            list.add(partnerSessionId);
            sessionIdMap.put("sessionIds", list);
        } else {
            FileLogger.warning(logTag, "Partner session Id is null");
        }
    }

    public ConnectingState(CallState state) {
        super(state, 15_000);
        logTag = "[ CS ] Connecting -";
        sessionIdMap = new HashMap<>();
        FileLogger.info(logTag, "Allocated Connecting with timeout of 15000ms");
        if(partnerSessionId != null) {
            List<String> list = new ArrayList<>();
            list.add(partnerSessionId);
            sessionIdMap.put("sessionIds", list);
        } else {
            FileLogger.warning(logTag, "Partner session Id is null");
        }
    }

    @Override
    public void onDecline(Message2 message2) {
        Message2<String> json = message2;
        String mess = json.toString();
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
    public void onAnswer(SessionDescription sessionDescription, String from, Client to) {

    }

    @Override
    public void onHangup(final Message2 m) {
        if(TextUtils.equals(partnerSessionId, m.getFrom())) {
            FileLogger.debug(logTag, "Hangup", new HashMap<String, Object>() {{
                put("from", partnerSessionId);
            }});
            timer.cancel();
            if(service.getRtcClient() != null) {
                service.getRtcClient().close();
            } else {
                service.shutdown();
            }
            service.setCallState(new AvailableState(service));
        }
    }

    @Override
    public void onLocalDescription(SessionDescription sessionDescription) {
    }

    /**
     * Restarting the countdown on each candidate keeps the phase alive while ICE gathering
     * continues.
     */
    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        timer.cancel();
        timer.start();
        apiService.getWebSocketClient().sendIce(sessionIdMap, iceCandidate);
    }

    /**
     * The timer is cancelled before the swap; ConnectedState cancels it again through its copy
     * constructor and starts none.
     */
    @Override
    public void onIceConnected() {
        FileLogger.info(logTag, "ICE Connected!");
        timer.cancel();
        service.setCallState(new ConnectedState(this));
    }

    @Override
    public String toString() {
        return ConnectingState.class.getSimpleName();
    }
}
