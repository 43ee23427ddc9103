/*
 * Runs one call session as a background service, turning websocket signaling messages,
 * peer-connection callbacks from the call controller, and start, accept, decline, offer and answer
 * intents into calls on the current CallState. setCallState swaps that state as a call moves from
 * ringing or contacting to connecting. Most signaling callbacks and all listener registration post
 * their work to a handler built on the worker's looper in onCreate, so onCreate must run before
 * any of them. Stats reports set an observable connection quality, and every tenth report is
 * uploaded with battery and network data. shutdown and onDestroy close the controller, and
 * onDestroy releases the wifi lock and the busy flag.
 */
package io.pristine.eyesight.api.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.databinding.Observable;
import android.databinding.ObservableField;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.pristine.eyesight.api.app.AbstractEyeSightApplication;
import io.pristine.eyesight.api.callback.Listeners;
import io.pristine.eyesight.api.connection.WebRtcCall;
import io.pristine.eyesight.api.device.BatteryInfo;
import io.pristine.eyesight.api.device.CpuInfo;
import io.pristine.eyesight.api.device.DeviceModels;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.BatteryState;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.LineSet;
import io.pristine.eyesight.api.model.Message2;
import io.pristine.eyesight.api.model.Snapshot;
import io.pristine.eyesight.api.model.WifiDetails;
import io.pristine.eyesight.api.service.call.state.CallState;
import io.pristine.eyesight.api.service.call.state.ConnectingState;
import io.pristine.eyesight.api.service.call.state.ContactingState;
import io.pristine.eyesight.api.service.call.state.RingingState;
import io.pristine.eyesight.api.support.CallController;
import io.pristine.eyesight.api.websocket.SignalingCallbacks;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class CallService extends WorkerService
        implements CallController.CallListener, Listeners<CallState>, SignalingCallbacks.SignalingEvents {

    private static final String LOG_TAG = "[CSER]";
    /**
     * Used as the notification tag when cancelling the incoming-call notification, paired with
     * remoteUser.hashCode() as the id, both here in onAbort and in shutdown.
     */
    private static final String VOIP_INCALL_TAG = "Incoming call from a user";

    /**
     * onHandleIntent matches this action and calls shutdown, whatever the current state is.
     */
    public static Intent createDeclineIntent(Context context) {
        Intent intent = new Intent(context, CallService.class);
        intent.setAction("Decline call");
        return intent;
    }

    /**
     * onHandleIntent acts on this action only while the current state is a RingingState; in any
     * other state the intent does nothing.
     */
    public static Intent createAcceptIntent(Context context) {
        Intent intent = new Intent(context, CallService.class);
        intent.setAction("Accept call");
        return intent;
    }

    /**
     * The user id is looked up in the live client's client map when the intent is handled; an
     * unknown id stops the service instead of entering the contacting state.
     */
    public static Intent createStartCallIntent(Context context, String userId) {
        Intent intent = new Intent(context, CallService.class);
        intent.setAction("Start Call with User ID");
        intent.putExtra("User ID to call", userId);

        return intent;
    }

    /**
     * Set by onStatsReport from the lowest available bandwidth: below 300000 is BAD, below 600000
     * is MEDIUM, anything else is GOOD.
     */
    public enum ConnectionQuality {
        GOOD, MEDIUM, BAD
    }

    /**
     * Created in onCreate on the worker's looper; until then every method that posts to it throws
     * a NullPointerException.
     */
    private Handler handler;
    /**
     * Created in onCreate and set to null by shutdown and onDestroy, which is why most callbacks
     * check it before use.
     */
    private CallController rtcClient;
    private Client remoteUser;
    /**
     * Remote ICE candidates wait here until rtcClient exists; being a set, candidates that are
     * equal by IceCandidate's equals merge into one entry.
     */
    private HashSet<IceCandidate> pendingCandidates = new HashSet<>();
    /**
     * The partner's session id, taken from the "From Session ID" extra of offer and answer intents
     * and passed to the state in onRemoteDescription.
     */
    private String sessionId;
    private WifiManager.WifiLock wifiLock;
    private EyeSightApiService apiService;

    public CallController getRtcClient() {
        return rtcClient;
    }

    private CallState callState;

    /**
     * Each state listener gets the old and new state before the switch, so listeners can still
     * read the old state; the old state is null for the first state of the call.
     */
    public void setCallState(CallState newState) {
        for (Listeners.PairListener<CallState> stateListener : this.stateListeners) {
            stateListener.onPair(this.callState, newState);
        }

        if (this.stateListeners != null) {
            if (this.callState != null) {
                // Carries the partner session id into the new state. For example, a ringing state
                // holding id S passes S to the ConnectingState that replaces it; any id the new
                // state's constructor set is replaced by the old state's id.
                newState.setPartnerSessionId(this.callState.getPartnerSessionId());
            }

            FileLogger.info(LOG_TAG, "New State " + newState.toString());

            this.callState = newState;
        }
    }

    public CallState getCallState() {
        return this.callState;
    }

    /**
     * Chat payloads from onChat are delivered to these listeners in list order.
     */
    private List<MessageListener> snapshotListeners = new ArrayList<>();
    /**
     * Told the image id of each remote annotation that found a matching snapshot.
     */
    private List<ResultCallback> annotationListeners = new ArrayList<>();
    private List<Listeners.PairListener<CallState>> stateListeners = new ArrayList<>();
    // Added and removed on the handler thread while socket messages iterate it on theirs.
    private List<CallEventListener> callListeners = new CopyOnWriteArrayList<>();
    /**
     * Reset to GOOD at the start of every handled intent and then updated by each stats report.
     */
    private ObservableField<ConnectionQuality> connectionQuality = new ObservableField<>();

    /**
     * The add runs later on the handler thread, not before this method returns, so a state change
     * already queued on the handler can run before the listener is registered.
     */
    public void addStateListener(final Listeners.PairListener<CallState> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListeners.add(listener);
            }
        });
    }

    /**
     * Removal is deferred the same way, so the listener can still be told of a state change queued
     * before this call.
     */
    public void removeStateListener(final Listeners.PairListener<CallState> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListeners.remove(listener);
            }
        });
    }

    public ObservableField<ConnectionQuality> getConnectionQuality() {
        return connectionQuality;
    }

    /**
     * Sent to CallEventListener with an int value: the zoom level for REMOTE_ZOOM, the snapshot
     * index for REMOTE_ANNOTATION, and 0 for CALL_HANGUP and REMOTE_SNAPSHOT_REQUEST.
     */
    public enum CallEvent {
        REMOTE_ZOOM,
        ATTACHMENT_ADDED, CALL_DROPPED, CALL_HANGUP, TAKING_REMOTE_SNAPSHOT, TAKING_LOCAL_SNAPSHOT, REMOTE_SNAPSHOT_REQUEST, REMOTE_ANNOTATION
    }

    public CallService() {
        super("Call Service");
    }

    @Override
    public void onConnect(final Message2<String> message) {

    }

    @Override
    public void onPong(final Message2<String> message) {

    }

    /**
     * The state handles the acknowledgement first, then the payload is kept as callId, which the
     * stats upload and the ICE state log both include. Requires a current call state.
     */
    @Override
    public void onCallSetupAck(final Message2<String> message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                FileLogger.info(LOG_TAG, "onCallSetupAck");
                callState.onCallSetupAck(message);
                callId = new String(message.getPayload());
            }
        });
    }

    /**
     * Only logs; offers are acted on through the OfferReceived intent in onHandleIntent.
     */
    @Override
    public void onOffer(final Message2<SessionDescription> message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                FileLogger.info(LOG_TAG, "onOffer");
            }
        });
    }

    /**
     * Runs on the caller's thread and leaves the call running.
     */
    @Override
    public void onDisconnect() {
        FileLogger.info(LOG_TAG, "WebSocket Disconnected. Do nothing.");
    }

    /**
     * Like onCallSetupAck: the state handles the setup message first, then the payload becomes
     * callId.
     */
    @Override
    public void onCallSetup(final Message2<String> message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                FileLogger.info(LOG_TAG, "onCallSetup");
                callState.onCallSetup(message);
                callId = new String(message.getPayload());
            }
        });
    }

    /**
     * Only an abort whose payload equals OFFER, ignoring case, ends the call; any other payload,
     * or a null one, is ignored.
     */
    @Override
    public void onAbort(final Message2<String> message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (message.getPayload() != null && message.getPayload().equalsIgnoreCase("OFFER")) {
                    if (remoteUser != null) {
                        // The notification is cancelled on the main looper; the outer work keeps
                        // running on the handler thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                int uniqueId = remoteUser.hashCode();
                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(VOIP_INCALL_TAG, uniqueId);
                            }
                        });
                    }

                    shutdown();
                }
            }
        });
    }

    @Override
    public void onAlert(final Message2 message) {

    }

    private boolean shuttingDown = false;

    /**
     * State handling and shutdown are posted to the handler, but CALL_HANGUP goes to call
     * listeners right away on the calling thread, so listeners can hear of the hangup before
     * shutdown has run.
     */
    @Override
    public void onHangup(final Message2 message) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                FileLogger.info(LOG_TAG, "onHangup");
                if (callState != null) {
                    callState.onHangup(message);
                }

                shutdown();
            }
        });

        for (CallEventListener callListener : callListeners) {
            callListener.onCallEvent(CallEvent.CALL_HANGUP, 0);
        }

    }

    @Override
    public void onIceCandidate(final Message2<IceCandidate> message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                FileLogger.info(LOG_TAG, "On ICE");
                // Each candidate joins the pending set first, so ones received while rtcClient is
                // null are applied together with the next one that arrives after it exists.
                pendingCandidates.add(message.getPayload());

                // Flush the queued candidates once the peer connection exists
                if (handler != null && rtcClient != null) {
                    // Copying and clearing the pending set before applying leaves it empty, so
                    // each candidate reaches the controller only once. For example, with A pending
                    // and B arriving, both A and B are added and the set ends empty.
                    Set<IceCandidate> candidates = new HashSet<>(pendingCandidates);
                    pendingCandidates.clear();

                    for (IceCandidate candidate : candidates) {
                        rtcClient.addIceCandidate(candidate);
                    }

                    candidates.clear();
                }
            }
        });
    }

    @Override
    public void onAnnotation(final Message2<Object> message) {
        // The payload must be a LineSet, or the cast throws. The first snapshot whose file name
        // equals imageId wins. With no match, or after the call ended, the annotations are dropped
        // and no listener is told.
        LineSet remoteAnnotations = (LineSet) message.getPayload();
        Snapshot currentSnapshot = null;

        // Snapshots are searched only while a controller exists, so annotations arriving after
        // shutdown fall through to the drop branch.
        if (rtcClient != null) {
            for (Snapshot snapshot : getRtcClient().getSnapshots()) {
                if (snapshot.getFileName().equals(remoteAnnotations.imageId)) {
                    currentSnapshot = snapshot;
                    break;
                }
            }
        }

        if (currentSnapshot == null) {
            FileLogger.error(LOG_TAG, "Dropping localAnnotations. no snapshot found");
        } else {
            // The preview is replaced before anyone is notified, so listeners that read it see the
            // new lines; annotation listeners get the image id and call listeners the snapshot
            // index.
            currentSnapshot.currentPreview.set(remoteAnnotations);

            for (ResultCallback annotationListener : this.annotationListeners) {
                annotationListener.onResult(remoteAnnotations.imageId);
            }

            for (CallEventListener callListener : callListeners) {
                callListener.onCallEvent(CallEvent.REMOTE_ANNOTATION, currentSnapshot.getIndex());
            }
        }
    }

    @Override
    public void onError(Message2<Integer> message) {

    }

    /**
     * The websocket answer message goes to the state's decline handling; the SDP answer itself is
     * applied through the AnswerReceived intent.
     */
    @Override
    public void onAnswer(final Message2<SessionDescription> message) {
        callState.onDecline(message);
    }

    @Override
    public void onAvState(Message2<Object> message) {

    }

    @Override
    public void onChat(Message2<String> message) {
        for (MessageListener messageListener : this.snapshotListeners) {
            messageListener.onMessage(message.getPayload());
        }
    }

    @Override
    public void onIgnore(Message2<String> message) {

    }

    @Override
    public void onSessionHashUpdated(Message2<String> message) {

    }

    /**
     * Only with a live controller is a snapshot taken for the remote side and
     * REMOTE_SNAPSHOT_REQUEST sent with value 0; after shutdown the request is ignored without
     * notice.
     */
    @Override
    public void onSnapshot(Message2 message) {
        if (rtcClient != null) {
            rtcClient.takeSnapshotForRemote();

            for (CallEventListener callListener : callListeners) {
                callListener.onCallEvent(CallEvent.REMOTE_SNAPSHOT_REQUEST, 0);
            }
        }
    }

    @Override
    public void onZoom(final Message2<Integer> message) {
        // If the payload is null or not an Integer, the cast throws. A zoom of 0 is then both
        // applied and forwarded as the REMOTE_ZOOM value.
        int zoom = 0;

        try {
            zoom = (int) message.getPayload();
        } catch (Exception e) {
            FileLogger.info(LOG_TAG, "Failed to parse zoom level, setting to 0");
        }

        // Zoom is applied only while a controller exists, but listeners get REMOTE_ZOOM either
        // way.
        if (rtcClient != null) {
            rtcClient.setZoom(zoom);
        }

        for (CallEventListener callEventListener : callListeners) {
            callEventListener.onCallEvent(CallEvent.REMOTE_ZOOM, zoom);
        }
    }

    /**
     * Set from call-setup payloads and from the offer intent's callId extra; null until one of
     * those arrives, and logged as such.
     */
    private String callId;

    /**
     * Posted to the handler so the state, which decides what to do with the local description, is
     * used on the handler thread.
     */
    @Override
    public void onLocalDescription(final SessionDescription description) {
        handler.post(new Runnable() {
            @Override
            public void run() {

                FileLogger.debug(LOG_TAG, "onSetOffer");
                callState.onLocalDescription(description);
            }
        });
    }

    /**
     * Unlike onLocalDescription this runs on the caller's thread, and passes the stored session id
     * and remote user, which stay null until an offer or answer lookup has set them.
     */
    @Override
    public void onRemoteDescription(SessionDescription description) {
        callState.onAnswer(description, this.sessionId, this.remoteUser);
    }

    @Override
    public void onCallConnected() {
        callState.onIceConnected();
    }

    /**
     * Local candidates from the controller go to the state; with no state yet they are dropped.
     */
    @Override
    public void onIceCandidate(IceCandidate candidate) {
        if (callState != null) {
            callState.onIceCandidate(candidate);
        }
    }

    @Override
    public void onCallEnded() {

    }

    /**
     * Counts stats reports since the last upload; onStatsReport resets it at 10.
     */
    private int statsCounter = 0;

    /**
     * Each report becomes a JSON object holding id, type, timestamp and every value as a boolean,
     * a BigDecimal or a string, while the bandwidth values are tracked for the quality rating. Any
     * exception, such as a bandwidth value that parseInt rejects, is logged, and the rest of that
     * pass, including the quality update and the upload, is skipped.
     */
    @Override
    public void onStatsReport(StatsReport[] reports) {
        try {
            // Starting at Integer.MAX_VALUE keeps a missing bandwidth value from lowering the
            // minimum; when neither value appears, quality comes out GOOD.
            int availSendWidth = Integer.MAX_VALUE;
            int availReceiveWidth = Integer.MAX_VALUE;
            int audioBitrate = 0;
            int packetLoss = 0;
            int packetsReceived = 0;
            int bytesReceived = 0;
            int counter = 0;

            JSONArray pcStats = new JSONArray();

            for (StatsReport report : reports) {

                JSONObject stats = new JSONObject();

                Properties props = new Properties();

                stats.put("id", report.id);
                stats.put("type", report.type);
                stats.put("timestamp", report.timestamp);

                final boolean ssrcReport = report.type.equals("ssrc");
                final boolean videoBwe = report.type.equals("VideoBwe");

                for (StatsReport.Value value : report.values) {

                    // True and false are tested before the numeric check, so "TRUE" becomes a
                    // boolean; numbers are whatever BigDecimal accepts, e.g. "12.5" or "1E3", and
                    // anything else, such as "NaN", stays a string.
                    if ("true".equalsIgnoreCase(value.value)) {
                        stats.put(value.name, true);

                        if (ssrcReport || videoBwe) {
                            props.put(value.name, true);
                        }
                    } else if ("false".equalsIgnoreCase(value.value)) {
                        stats.put(value.name, false);

                        if (ssrcReport || videoBwe) {
                            props.put(value.name, false);
                        }
                    } else if (isNumeric(value.value)) {
                        final Number number = toNumber(value.value);

                        stats.put(value.name, number);

                        if (ssrcReport || videoBwe) {
                            props.put(value.name, number);
                        }
                    } else {
                        stats.put(value.name, value.value);

                        if (ssrcReport || videoBwe) {
                            props.put(value.name, value.value);
                        }
                    }

                    // Later reports overwrite earlier ones, so the last report naming each
                    // bandwidth value wins; a decimal or out-of-range value throws and ends the
                    // pass in the catch.
                    if (value.name.equals("googAvailableSendBandwidth")) {
                        availSendWidth = Integer.parseInt(value.value);
                    }

                    if (value.name.equals("googAvailableReceiveBandwidth")) {
                        availReceiveWidth = Integer.parseInt(value.value);
                    }

                    if (counter == 0 && value.name.equals("audioOutputLevel") && report.type.equals("ssrc")) {
                        counter++;
                        audioBitrate = 0;
                    }

                    // These counters also go through parseInt, so a count beyond int range ends
                    // the pass the same way.
                    if (value.name.equals("packetsLost")) {
                        packetLoss = Integer.parseInt(value.value);
                    }

                    if (value.name.equals("packetsReceived")) {
                        packetsReceived = Integer.parseInt(value.value);
                    }

                    if (value.name.equals("bytesReceived")) {
                        bytesReceived = Integer.parseInt(value.value);
                    }

                    if (value.name.equals("mediaType")) {
                        if (value.value.equals("audio")) {
                        }
                    }

                    if (report.id.contains("send")) {

                    }
                }

                pcStats.put(stats);
            }

            // Receive bandwidth counts only when the receive_video preference is on, which
            // defaults to on unless DeviceModels.isKnownDevice(). For example, send 450000 and
            // receive 250000 gives 250000 and BAD with the preference on, but 450000 and MEDIUM
            // with it off.
            int minimum = Math.min(availSendWidth, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("receive_video", !DeviceModels.isKnownDevice()) ? availReceiveWidth : Integer.MAX_VALUE);

            if (minimum < 300000) {
                connectionQuality.set(ConnectionQuality.BAD);
            } else if (minimum < 600000) {
                connectionQuality.set(ConnectionQuality.MEDIUM);
            } else {
                connectionQuality.set(ConnectionQuality.GOOD);
            }

            // Quality is updated on every report, but reports one to nine return here; the tenth
            // resets the counter and goes on to the upload.
            statsCounter++;

            // Only every tenth report is uploaded
            if (statsCounter == 10) {
                statsCounter = 0;
            } else {
                return;
            }

            // The charge status is uppercased with spaces turned into underscores, e.g. "Not
            // charging" becomes "NOT_CHARGING".
            final BatteryState batteryState = new BatteryState.Builder()
                    .setHealth(BatteryInfo.getBatteryHealth(CallService.this))
                    .setLevel(BatteryInfo.getBatteryLevel(CallService.this))
                    .setScale(BatteryInfo.getBatteryScale(CallService.this))
                    .setChargeState(BatteryInfo.getBatteryStatus(CallService.this).toUpperCase().replace(" ", "_"))
                    .setTechnology(BatteryInfo.getBatteryTechnology(CallService.this))
                    .setTemperature(BatteryInfo.getBatteryTemperature(CallService.this))
                    .setVoltage(BatteryInfo.getBatteryVoltage(CallService.this))
                    .build();

            final JSONObject statsJson = new JSONObject();
            statsJson.put("pcStats", pcStats);
            // Enum names are lowercased with underscores and spaces turned into hyphens, e.g.
            // HAVE_LOCAL_OFFER becomes "have-local-offer". After shutdown rtcClient is null, so
            // the exception lands in the catch and nothing is uploaded.
            statsJson.put("iceConnectionState", rtcClient.getIceConnectionState().get().toString().toLowerCase().replace("_", "-").replace(" ", "-"));
            statsJson.put("signalingState", rtcClient.getSignalingState().toString().toLowerCase().replace("_", "-").replace(" ", "-"));
            statsJson.put("iceGatheringState", rtcClient.getIceGatheringState().toString().toLowerCase().replace("_", "-").replace(" ", "-"));

            statsJson.put("battery", batteryState.toJson());
            statsJson.put("network", WifiDetails.getWifiInfo(getApplication()));
            statsJson.put("callId", callId);

            // CPU load, frequency and thermal readings are added only on the device model
            // DeviceModels.isGlass2 checks for.
            if (DeviceModels.isGlass2()) {
                final JSONObject cpuJson = new JSONObject();
                final JSONObject thermals = new JSONObject();


                cpuJson.put("load", CpuInfo.getCpuUsage());
                cpuJson.put("frequency", CpuInfo.getCpuFrequency());

                statsJson.put("cpu", cpuJson);

                thermals.put("sensor", CpuInfo.getCpuThermalType());
                thermals.put("temperature", CpuInfo.getCpuTemperature());

                statsJson.put("thermals", thermals);

            }

            apiService.getApiClient().sendLog(statsJson);

        } catch (Exception e) {
            FileLogger.error(LOG_TAG, "Stats error!", e);
        }
    }

    @Override
    public void onMessageReceived(String message) {

    }

    /**
     * Setting the ICE state to CLOSED notifies the observable's callbacks, including
     * stateChangedCallback, which logs the change; the service then stops itself from the main
     * looper.
     */
    @Override
    public void onCallFailed() {
        FileLogger.info(LOG_TAG, "On Closed Fired");

        if (rtcClient != null) {
            rtcClient.getIceConnectionState().set(PeerConnection.IceConnectionState.CLOSED);
            rtcClient.removeCallListener(this);
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                stopSelf();
            }
        });
    }

    /**
     * Reached from decline, abort, hangup, a failed client lookup and an answer without a state. A
     * second call finds rtcClient null and goes straight to onCallFailed, which stops the service.
     */
    public void shutdown() {
        FileLogger.info(LOG_TAG, "Shutdown");
        shuttingDown = true;

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification can be cancelled only once a remote user has been loaded; without one
        // there is no id to cancel.
        if (remoteUser != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final int uniqueId = remoteUser.hashCode();
                    FileLogger.info(LOG_TAG, "Cancel notification");
                    notificationManager.cancel(VOIP_INCALL_TAG, uniqueId);
                }
            });
        }

        if (rtcClient != null) {
            FileLogger.info(LOG_TAG, "Close PC");
            rtcClient.close();
            rtcClient = null;
        } else {
            onCallFailed();
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Every handled intent starts from GOOD, so a new call does not inherit the last rating of
        // an earlier one.
        connectionQuality.set(ConnectionQuality.GOOD);

        if ("io.pristine.OfferReceived".equals(intent.getAction())) {

            FileLogger.info(LOG_TAG, "Offer Received");

            // callId is set before the sender lookup, so it is present even if the lookup fails
            // and shutdown runs.
            callId = intent.getStringExtra("callId");

            final String senderSessionId = intent.getStringExtra("From Session ID");
            // The lookup is asynchronous; on success the call rings, on failure the service shuts
            // down. The listener is a raw type, so the response is cast to Client.
            apiService.getLiveClient().findClientBySessionId(senderSessionId, new Response.Listener() {
                @Override
                public void onResponse(Object o) {
                    onClientLoaded((Client) o);
                }

                public void onClientLoaded(Client sender) {
                    remoteUser = sender;

                    final long messageId = intent.getLongExtra("message created key", 0);

                    final SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(intent.getStringExtra("sdpType"));
                    final String description = intent.getStringExtra("sdp");
                    SessionDescription sdp = new SessionDescription(type, description);

                    // The offer's creation time falls back to -1 when the extra is absent.
                    final long millisecond = intent.getLongExtra("created", -1);

                    sessionId = intent.getStringExtra("From Session ID");

                    // setCallState copies the old state's partner id onto the new state when an
                    // old state exists, so setting it again afterwards makes the offer's sender id
                    // win.
                    setCallState(new RingingState(CallService.this, millisecond, sessionId));
                    callState.setPartnerSessionId(sessionId);

                    callState.onOffer(sdp, senderSessionId, sender);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    FileLogger.error(LOG_TAG, "Failed to find client from session id -- offer received", error);
                    shutdown();
                }
            });
        } else if ("Decline call".equals(intent.getAction())) {
            shutdown();
        } else if ("Accept call".equals(intent.getAction())) {
            // Accept works only while ringing; the connecting state is built from the ringing
            // state that has just accepted.
            if (callState instanceof RingingState) {
                ((RingingState) callState).accept();
                setCallState(new ConnectingState(callState));

            }
        } else if ("ice candidate receiving".equals(intent.getAction())) {
            // Candidates from this intent go straight to the controller without the pending queue,
            // so rtcClient must be set.
            IceCandidate iceCandidate = intent.getParcelableExtra("ice candidate receiving");
            rtcClient.addIceCandidate(iceCandidate);
        } else if ("Start Call with User ID".equals(intent.getAction())) {
            final String userId = intent.getStringExtra("User ID to call");
            FileLogger.info(LOG_TAG, "User requested to start call with user id = " + userId);
            // Only clients already in the live client's map can be called; there is no remote
            // lookup here.
            final Client client = ((AbstractEyeSightApplication) getApplication()).getApiService().getLiveClient().getClientMap().get(userId);

            if (client == null) {
                FileLogger.warning(LOG_TAG, "Failed to find user with id=" + userId);
                stopSelf();
            } else {
                setCallState(new ContactingState(CallService.this, client));
            }
        } else if ("io.pristine.AnswerReceived".equals(intent.getAction())) {
            // An answer needs an earlier state, normally the contacting state of an outgoing call;
            // without one the service shuts down.
            if (callState == null) {
                FileLogger.info(LOG_TAG, "Got an answer without being in a previous call state. abort");
                shutdown();
            } else {
                sessionId = intent.getStringExtra("From Session ID");

                apiService.getLiveClient().findClientBySessionId(sessionId, new Response.Listener() {
                    @Override
                    public void onResponse(Object o) {
                        onClientLoaded((Client) o);
                    }

                    public void onClientLoaded(Client client) {
                        if (rtcClient == null) {
                            shutdown();
                        } else {
                            remoteUser = client;

                            final SessionDescription.Type rtctype = SessionDescription.Type.fromCanonicalForm(intent.getStringExtra("sdpType"));
                            final String description = intent.getStringExtra("sdp");

                            final SessionDescription sdp = new SessionDescription(rtctype, description);

                            // The state is switched before the remote description is applied, so
                            // the connecting state is already current when the controller reports
                            // it.
                            setCallState(new ConnectingState(callState, sessionId));

                            rtcClient.setRemoteDescription(sdp);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        FileLogger.error(LOG_TAG, "Failed to find client from session id -- answer received", error);
                        shutdown();
                    }
                });
            }
        }
    }

    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * The looper comes from WorkerService. Without an application or api service the service stops
     * and every field stays null, which onDestroy checks through apiService.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        handler = new Handler(looper);
        AbstractEyeSightApplication application = (AbstractEyeSightApplication) getApplication();

        if (application == null || application.getApiService() == null) {
            stopSelf();
        } else {
            application.setCallService(this);
            // The controller reports back through this service's CallListener methods, set before
            // any signaling is observed.
            rtcClient = new WebRtcCall(this);
            rtcClient.setCallListener(this);

            application.getApiService().getWebSocketClient().addObserver(this);

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // A high-performance wifi lock keeps the radio at full power during the call;
            // onDestroy releases it.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "lock");
            wifiLock.acquire();

            apiService = ((AbstractEyeSightApplication) getApplication()).getApiService();

            // Every ICE connection state change is logged with the call id. setBusy(true) is
            // undone in onDestroy.
            rtcClient.getIceConnectionState().addOnPropertyChangedCallback(stateChangedCallback);
            apiService.getApiClient().setBusy(true);
        }
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onDestroy() {
        // Nothing was set up when onCreate stopped early for want of the api service.
        if (apiService != null) {
            AbstractEyeSightApplication application = (AbstractEyeSightApplication) getApplication();
            application.setCallService(null);
            apiService.getWebSocketClient().removeObserver(this);
            // Safe to release here only because it was acquired in the same branch of onCreate
            // that set apiService.
            wifiLock.release();

            if (rtcClient != null) {
                rtcClient.close();
                rtcClient = null;
            }

            apiService.getApiClient().setBusy(false);
        }

        super.onDestroy();
    }

    /**
     * Logs the three peer-connection states and callId on every ICE state change. After shutdown
     * rtcClient is null, so the NullPointerException is caught and logged instead of reaching the
     * caller.
     */
    private Observable.OnPropertyChangedCallback stateChangedCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            final JSONObject state = new JSONObject();
            try {
                state.put("iceConnectionState", rtcClient.getIceConnectionState().get().toString().toLowerCase().replace("_", "-").replace(" ", "-"));
                state.put("signalingState", rtcClient.getSignalingState().toString().toLowerCase().replace("_", "-").replace(" ", "-"));
                state.put("iceGatheringState", rtcClient.getIceGatheringState().toString().toLowerCase().replace("_", "-").replace(" ", "-"));
                state.put("callId", callId);
                apiService.getApiClient().sendLog(state);
            } catch (JSONException e) {
                FileLogger.error(LOG_TAG, e.getMessage());
            } catch (NullPointerException ne) {
                FileLogger.info(LOG_TAG, "seems that peer connection is dead before logging state change", ne);
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {

        return this.binder;
    }

    private CallBinder binder;

    public EyeSightApiService getApiService() {
        return apiService;
    }

    /**
     * Deferred to the handler like the state listeners, so a CALL_HANGUP sent right after this
     * call can miss the new listener.
     */
    public void addCallListener(final CallEventListener callEventListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callListeners.add(callEventListener);
            }
        });
    }

    public void removeCallListener(final CallEventListener callEventListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callListeners.remove(callEventListener);
            }
        });
    }

    /**
     * Returns the live list, not a copy, so callers see later adds and removes.
     */
    public List<CallEventListener> getCallListeners() {
        return callListeners;
    }

    public String getCallId() {
        return callId;
    }

    public final class CallBinder extends Binder {

    }

    /**
     * Accepts any string BigDecimal parses, including signed and exponent forms such as "-3" or
     * "2E5"; null or text makes the constructor throw, and the method returns false.
     */
    private boolean isNumeric(final String str) {
        boolean res = true;

        try {
            new BigDecimal(str);
        } catch (Exception e) {
            res = false;
        }

        return res;
    }

    /**
     * Converts a string representation of a number into a Number object.
     *
     * @param val The string representation of the number
     * @return a {@link java.math.BigDecimal} object
     */
    private Number toNumber(final String val) {
        // Called only after isNumeric accepted the same string, so the parse does not throw on
        // that path.
        return new BigDecimal(val);
    }
}
