/*
 * Incoming call phase that waits up to 15 seconds for the user to answer. Building it prepares the
 * RTC peer connection factory. The caller's offer stores the remote description, broadcasts an
 * incoming call intent and records the call expiry. accept stops the countdown, prepares
 * constraints and, on the main thread, saves the caller's token and clears the notification. ICE
 * candidates go to the single partner session, and a hangup from that session closes the RTC
 * client and returns to the idle state.
 */
package io.pristine.eyesight.api.service.call.state;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.pristine.eyesight.api.app.AbstractEyeSightApplication;
import io.pristine.eyesight.api.connection.PeerConnectionParams;
import io.pristine.eyesight.api.device.DeviceModels;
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

public class RingingState extends CallState {

    /**
     * Identifier passed to saveExpiry together with the caller when the offer arrives.
     */
    private final long callId;

    private final String logTag;

    /**
     * Set from the caller's hashCode in onOffer, so it stays 0 if accept runs before any offer.
     */
    private int notificationId;

    public RingingState(CallService service, long callId, String partnerSessionId) {
        super(service, 15_000);
        logTag = "[ CS ] Ringing -";
        this.callId = callId;
        this.partnerSessionId = partnerSessionId;
        FileLogger.info(logTag, " allocated with timeout 15000");
        // M100 devices get an explicit parameter set; every other device uses the factory
        // defaults.
        if(DeviceModels.isM100()) {
            PeerConnectionParams pcParams = new PeerConnectionParams(
                    true,
                    432, 240,
                    0, 0,
                    "VP8",
                    true, 32,
                    "OPUS",
                    false,
                    false
            );
            service.getRtcClient().createPeerConnectionFactory(pcParams);
        } else {
            service.getRtcClient().createPeerConnectionFactory();
        }
    }

    @Override
    public void onDecline(Message2 message2) {

    }

    @Override
    public void onCallSetup(Message2<String> message) {

    }

    @Override
    public void onCallSetupAck(Message2<String> message) {

    }

    /**
     * Only the partner session can end the ringing; the timer is cancelled before the swap so
     * onTimeout cannot also close the call.
     */
    @Override
    public void onHangup(final Message2 m) {
        if(TextUtils.equals(partnerSessionId, m.getFrom())) {
            FileLogger.debug(logTag, "Hangup", new HashMap<String, Object>() {{
                put("from", partnerSessionId);
            }});
            timer.cancel();
            service.getRtcClient().close();
            service.setCallState(new AvailableState(service));
        }
    }

    @Override
    public void onLocalDescription(SessionDescription sessionDescription) {

    }

    @Override
    public void onIceConnected() {

    }

    @Override
    public void onAnswer(SessionDescription sessionDescription, String from, Client to) {

    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        FileLogger.info(logTag, "On ICE Candidate");
        // Candidates are addressed to the partner session given at construction, wrapped in the
        // same one-entry sessionIds map the other phases build.
        final String from = partnerSessionId;
        List<String> to = new ArrayList<String>() {{
            add(from);
        }};
        Map<String, List<String>> map = new HashMap<String, List<String>>() {{
            put("sessionIds", to);
        }};
        apiService.getWebSocketClient().sendIce(map, iceCandidate);
    }

    /**
     * Storing the remote description in the inherited field lets later phases built from this one
     * read it through getSessionDescription.
     */
    @Override
    public void onOffer(SessionDescription sessionDescription, String from, Client user) {
        FileLogger.info(logTag, "Offer received");
        remoteUser = user;
        //Instantiating intent
        Intent callIntent = new Intent("Incoming call");
        //Storing session description from remote user
        this.sessionDescription = sessionDescription;
        // The intent carries the caller's session id under the sessionId extra for receivers of
        // the broadcast.
        callIntent.putExtra("sessionId", from);
        //Sending broadcast
        apiService.sendBroadcast(callIntent);
        //Obtaining application reference
        AbstractEyeSightApplication application = (AbstractEyeSightApplication) service.getApplication();
        application.saveExpiry(user, callId);
        //Storing notification id
        notificationId = user.hashCode();
    }

    /**
     * Cancelling the timer first stops the ringing timeout from tearing down the call being
     * accepted. The token and notification work is posted to the main looper, so it runs on the
     * main thread rather than the caller's.
     */
    public void accept() {
        timer.cancel();
        service.getRtcClient().prepareConstraints();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Obtaining application reference
                AbstractEyeSightApplication application = (AbstractEyeSightApplication) service.getApplication();
                application.saveToken(remoteUser, partnerSessionId);
                // Cancelling the notification
                NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels by id with no tag, using the notificationId set in onOffer.
                notificationManager.cancel(notificationId);
            }
        });
    }

    @Override
    public String toString() {
        return RingingState.class.getSimpleName();
    }
}
