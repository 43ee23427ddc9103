/*
 * Shared base for the call phases, holding the session ids, remote description, service handles
 * and an optional countdown that every phase inherits. A phase is built either fresh from the
 * CallService or from the previous phase. Building from a previous phase cancels that phase's
 * timer before copying its session fields, so one countdown does not outlive the handover. When a
 * countdown ends, onTimeout tears the call down through the service.
 */
package io.pristine.eyesight.api.service.call.state;

import android.app.NotificationManager;
import android.content.Context;
import android.os.CountDownTimer;

import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Message2;
import io.pristine.eyesight.api.service.CallService;
import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.api.support.CallController;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Base of the call state machine. Each subclass handles the events that matter in its phase and
 * leaves the rest empty. States are replaced by passing a new one to service.setCallState.
 */
public abstract class CallState {

    /**
     * Set by phases that learn who the other party is; the copy constructors do not carry it over,
     * so it starts null in each copied phase.
     */
    protected Client remoteUser;

    protected CallService service;

    protected String sessionId;

    protected String partnerSessionId;

    protected SessionDescription sessionDescription;

    protected NotificationManager notificationManager;

    /**
     * Null when the phase was built with a non-positive timeout or through the copy constructor
     * without a timeout; phases that restart it need one of the timed constructors.
     */
    protected CountDownTimer timer;

    protected EyeSightApiService apiService;

    /**
     * Only the copy constructor with a timeout stores its value here; the service-based
     * constructor leaves it at -1 even when it starts a timer.
     */
    protected int timeout = -1;

    public CallState(CallService service, int timeout) {
        this.service = service;
        this.sessionId = this.partnerSessionId = null;
        this.sessionDescription = null;
        apiService = service.getApiService();
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // A non-positive timeout means this state never times out
        if(timeout > 0) {
            // Ticks every 1000 ms; onTick logs whole seconds left by integer division, so 14999 ms
            // shows as 14.
            timer = new CountDownTimer(timeout, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    FileLogger.debug(CallState.this.getClass().getName(), (millisUntilFinished / 1000) + " remaining");
                }

                @Override
                public void onFinish() {
                    FileLogger.debug(CallState.this.getClass().getName(), "Timed out!");
                    onTimeout();
                }
            };
            timer.start();
        }
    }

    /**
     * Hands over from a previous phase without any countdown: the old timer is cancelled first so
     * it cannot fire onTimeout after the swap, and the new phase has a null timer.
     */
    public CallState(CallState state) {
        if(state.timer != null)
            state.timer.cancel();
        this.service = state.service;
        this.sessionId = state.sessionId;
        this.partnerSessionId = state.partnerSessionId;
        this.sessionDescription = state.sessionDescription;
        notificationManager = state.notificationManager;
        apiService = state.apiService;
    }

    /**
     * Same handover as above, but it always starts a fresh countdown of the given length, e.g.
     * 15_000 gives fifteen seconds before onTimeout.
     */
    public CallState(CallState state, int timeout) {
        if(state.timer != null)
            state.timer.cancel();
        this.service = state.service;
        this.sessionId = state.sessionId;
        this.partnerSessionId = state.partnerSessionId;
        this.sessionDescription = state.sessionDescription;
        this.timeout = timeout;
        apiService = state.apiService;
        notificationManager = state.notificationManager;
        timer = new CountDownTimer(this.timeout, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                FileLogger.debug(CallState.this.getClass().getName(), (millisUntilFinished / 1000) + " remaining");
            }

            @Override
            public void onFinish() {
                FileLogger.debug(CallState.this.getClass().getName(), "Timed out!");
                onTimeout();
            }
        };
        timer.start();
    }

    public abstract void onIceConnected();

    public abstract void onIceCandidate(IceCandidate iceCandidate);

    public abstract void onLocalDescription(SessionDescription sessionDescription);

    public abstract void onOffer(SessionDescription sessionDescription, String from, Client to);

    public abstract void onHangup(Message2 message);

    public abstract void onAnswer(SessionDescription sessionDescription, String from, Client to);

    public abstract void onCallSetupAck(Message2<String> message);

    public abstract void onCallSetup(Message2<String> message);

    public abstract void onDecline(Message2 message);

    /**
     * Runs when the countdown finishes and is public for direct calls. It stops the timer, removes
     * the incoming-call notification tagged for the remote user when one is known, closes the RTC
     * controller if the service has one, and shuts the service down in both branches.
     */
    public void onTimeout() {
        FileLogger.info("[CAST]", "Timeout");
        if(timer != null) {
            timer.cancel();
        }
        if(remoteUser != null) {
            notificationManager.cancel("Incoming call from a user", remoteUser.hashCode());
        }
        CallController controller = service.getRtcClient();
        if(controller == null) {
            service.shutdown();
        } else {
            controller.close();
            service.shutdown();
        }
    }

    public SessionDescription getSessionDescription() {
        return sessionDescription;
    }

    public String getPartnerSessionId() {
        return partnerSessionId;
    }

    public void setPartnerSessionId(String partnerSessionId) {
        this.partnerSessionId = partnerSessionId;
    }
}
