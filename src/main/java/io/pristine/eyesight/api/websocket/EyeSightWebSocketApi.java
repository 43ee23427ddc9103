/*
 * Bridges a WebSocket connection and the app's call signaling. Outgoing methods such as sendIce or
 * sendCallOffer encode a recipient map, a message type and a payload with MessageCodec, then write
 * the raw text to the socket; any failure is logged and swallowed. Incoming socket events arrive
 * in onEvent. It turns lifecycle events into synthetic CONNECT, DISCONNECT, ERROR and PONG
 * messages and decodes MESSAGE text. Offers, answers and call setups first go through
 * dispatchSignal, then each resulting message is fanned out to the registered observers by type.
 * The callId field links both paths: a received CALL_SETUP sets it, and later offer intents carry
 * it.
 */
package io.pristine.eyesight.api.websocket;

import android.content.Context;
import android.content.Intent;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;

import io.pristine.eyesight.api.cache.MessageCodec;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.LineSet;
import io.pristine.eyesight.api.model.Message2;
import io.pristine.eyesight.api.provider.AndroidDeviceConnectivityReceiver;
import io.pristine.eyesight.api.service.CallService;
import io.pristine.eyesight.api.service.EyeSightApiService;

import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class EyeSightWebSocketApi implements SignalingCallbacks, WebSocketListener {

    private static final String TAG = "[ESWS]";

    /**
     * Shared with the ForegroundPinger built in the constructor, so pings and signaling messages
     * go out over the same connection.
     */
    public final WebSocketConnection socket;
    private Handler handler;
    private EyeSightApiService apiService;
    /**
     * One-shot callback stored by connect and cleared after the first CONNECT or ERROR event, so a
     * later event never reaches it; calling connect again before either event replaces it.
     */
    private SignalingCallbacks.SignalingStateListener connectCallback;
    /**
     * Plain list with no duplicate check: an observer added twice is notified twice per message,
     * and removeObserver drops only one of its entries.
     */
    private List<SignalingEvents> observers;
    private ForegroundPinger callManager;
    /**
     * Null until the first CALL_SETUP arrives, then holds that setup's payload until the next one
     * replaces it; offer intents carry whatever value it has at that moment.
     */
    public String callId;

    /**
     * Same ObservableField instance as the connection's own connectionState, so listeners on it
     * see the socket's changes directly.
     */
    public final ObservableField<WebSocketConnection.ConnectionState> state;

    public EyeSightWebSocketApi(final EyeSightApiService apiService) {
        this.apiService = apiService;
        // The thread is started before getLooper is called, because a HandlerThread that is not
        // yet running has no looper to hand out.
        final HandlerThread handlerThread = new HandlerThread("WebSocket Dispatcher", Thread.MAX_PRIORITY);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        FileLogger.info(TAG, "Allocating EyeSightWebSocketApi");

        PowerManager pm = (PowerManager) apiService.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock is created here but never acquired in this class; it is handed to
        // the connection.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WebSocket Wake Lock");
        socket = new WebSocketConnection(wakeLock);
        // Registering this object is what routes every socket event into onEvent.
        socket.addListener(this);
        state = socket.connectionState;
        observers = new ArrayList<>();

        AndroidDeviceConnectivityReceiver.getInstance(apiService);

        callManager = new ForegroundPinger(socket, apiService);
    }

    /**
     * Moves the service state to CONNECTING_WEBSOCKETS; the CONNECT branch of onEvent later moves
     * it to LIVE_CONNECTION.
     */
    public void connect(SignalingStateListener callback) {
        FileLogger.debug(TAG, "Connect");
        connectCallback = callback;
        socket.open();
        apiService.state.set(EyeSightApiService.ConnectionState.CONNECTING_WEBSOCKETS);
    }

    /**
     * Pinging stops before the close, so the pinger does not keep using a socket that is shutting
     * down. The dispatcher thread, which nothing posts to, ends here too.
     */
    public void disconnect() {
        callManager.stopPinging();
        socket.close();
        handler.getLooper().quit();
    }

    /**
     * A null uri throws NullPointerException while the log map is built, before the socket is
     * touched.
     */
    public void setUrl(final URI uri) {
        FileLogger.debug(TAG, "Set URL", new HashMap<String, String>() {{
            put("URL", uri.toString());
        }});
        socket.setUri(uri);
    }

    public void setHeader(final String header, final String value) {
        FileLogger.verbose(TAG, "Set Header", new HashMap<String, String>() {{
            put(header, value);
        }});
        socket.putHeader(header, value);
    }

    public void ping() {
        FileLogger.debug(TAG, "Ping");
        callManager.sendPing();
    }

    /**
     * Sends an ALERT with an empty payload, then refreshes the live client at once and again after
     * 500 and 1000 ms on the main thread. If encoding, sending or the first refresh throws, the
     * delayed refreshes are never posted, and the error is only logged.
     */
    public void sendAlert(final Map<String, List<String>> receipients) {
        FileLogger.verbose(TAG, "Send Alert");
        try {
            Message2 eyeSightMessage = MessageCodec.encode(
                    receipients, Message2.MessageType.ALERT, "");
            socket.sendText(eyeSightMessage.getRaw());
            apiService.getLiveClient().refresh();
            // Posting to the main looper means the delayed refreshes run on the UI thread whatever
            // thread called this method.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    apiService.getLiveClient().refresh();
                }
            }, 500);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    apiService.getLiveClient().refresh();
                }
            }, 1000);
        } catch (Exception e) {
            FileLogger.error(TAG, "Failed to convert ICE Message to JSON", e);
        }
    }

    /**
     * The LineSet goes to the codec as is; how it becomes text is decided in MessageCodec.
     */
    public void sendAnnotations(final Map<String, List<String>> recipients, final LineSet annotations) {
        FileLogger.verbose(TAG, "Send Annotations");
        try {
            Message2 eyeSightMessage = MessageCodec.encode(
                    recipients, Message2.MessageType.ANNOTATION, annotations);
            socket.sendText(eyeSightMessage.getRaw());
        } catch (Exception e) {
            FileLogger.error(TAG, "Failed to convert ICE Message to JSON", e);
        }
    }

    /**
     * Follows the same pattern as sendAlert: send, refresh now, then refresh after 500 and 1000
     * ms. Only the payload, the caller's abortMessage, differs.
     */
    public void sendAbort(final Map<String, List<String>> receipients, final String abortMessage) {
        FileLogger.verbose(TAG, "Send Abort");
        try {
            Message2 eyeSightMessage = MessageCodec.encode(
                    receipients, Message2.MessageType.ABORT, abortMessage);
            socket.sendText(eyeSightMessage.getRaw());
            apiService.getLiveClient().refresh();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    apiService.getLiveClient().refresh();
                }
            }, 500);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    apiService.getLiveClient().refresh();
                }
            }, 1000);
        } catch (Exception e) {
            FileLogger.error(TAG, "Failed to convert ICE Message to JSON", e);
        }
    }

    /**
     * The payload is always the literal "HANGUP"; the receiver recognises the message by its type.
     */
    public void sendHangup(final Map<String, List<String>> receipients) {
        FileLogger.verbose(TAG, "Send Hangup");
        try {
            Message2 eyeSightMessage = MessageCodec.encode(
                    receipients, Message2.MessageType.HANGUP, "HANGUP");
            socket.sendText(eyeSightMessage.getRaw());
        } catch (Exception e) {
            FileLogger.error(TAG, "Failed to convert Hangup Message to JSON", e);
        }
    }

    /**
     * The zoom level travels as the payload of a ZOOM message.
     */
    @Override
    public void sendZoom(Map<String, List<String>> recipients, int zoom) {
        FileLogger.verbose(TAG, "Send Zoom");
        try {
            Message2 eyeSightMessage = MessageCodec.encode(
                    recipients, Message2.MessageType.ZOOM, zoom);
            socket.sendText(eyeSightMessage.getRaw());
        } catch (Exception e) {
            FileLogger.error(TAG, "Failed to convert Zoom Message to JSON", e);
        }
    }

    public void sendIce(final Map<String, List<String>> recipients, final IceCandidate candidate) {
        FileLogger.verbose(TAG, "Send ICE");
        try {
            Message2 eyeSightMessage = MessageCodec.encode(
                    recipients, Message2.MessageType.ICE, candidate);
            socket.sendText(eyeSightMessage.getRaw());
        } catch (Exception e) {
            FileLogger.error(TAG, "Failed to convert ICE Message to JSON", e);
        }
    }

    /**
     * The payload is always the literal "Snapshot".
     */
    public void sendSnapshot(Map<String, List<String>> recipients) {
        FileLogger.verbose(TAG, "Send SNAPSHOT");
        try {
            Message2 eyeSightMessage = MessageCodec.encode(
                    recipients, Message2.MessageType.SNAPSHOT, "Snapshot");
            socket.sendText(eyeSightMessage.getRaw());
        } catch (Exception e) {
            FileLogger.error(TAG, "Failed to convert Snapshot Message to JSON", e);
        }
    }

    /**
     * The parameter shadows the callId field, which this method leaves unchanged; only a received
     * CALL_SETUP sets the field.
     */
    public void sendCallSetup(final Map<String, List<String>> receipients, String callId) {
        FileLogger.verbose(TAG, "Send Call Setup");
        try {
            Message2 eyeSightMessage = MessageCodec.encode(
                    receipients, Message2.MessageType.CALL_SETUP, callId);
            socket.sendText(eyeSightMessage.getRaw());
        } catch (Exception e) {
            FileLogger.error(TAG, "Sending Call Setup", e);
        }
    }

    public void sendCallSetupAck(final Map<String, List<String>> receipients, String callId) {
        FileLogger.verbose(TAG, "Send Call Setup Ack");
        try {
            Message2 eyeSightMessage = MessageCodec.encode(
                    receipients, Message2.MessageType.CALL_SETUP_ACK, callId);
            socket.sendText(eyeSightMessage.getRaw());
        } catch (Exception e) {
            FileLogger.error(TAG, "Send Call Setup Ack", e);
        }
    }

    /**
     * Only the SDP text is sent. The receiver rebuilds the SessionDescription type from the
     * message type, as dispatchSignal does. A null sdp throws inside the try and is only logged.
     */
    public void sendCallOffer(final Map<String, List<String>> receipients, SessionDescription sdp) {
        FileLogger.verbose(TAG, "Send Call Offer");
        try {
            Message2 eyeSightMessage = MessageCodec.encode(
                    receipients, Message2.MessageType.OFFER, sdp.description);
            socket.sendText(eyeSightMessage.getRaw());
        } catch (Exception e) {
            FileLogger.error(TAG, "Send Call Offer", e);
        }
    }


    /**
     * Like sendCallOffer, only sdp.description is sent; the ANSWER message type stands in for the
     * SDP type.
     */
    public void sendCallAnswer(final Map<String, List<String>> receipients, SessionDescription sdp) {
        FileLogger.verbose(TAG, "Send Call Answer");
        try {
            Message2 eyeSightMessage = MessageCodec.encode(
                    receipients, Message2.MessageType.ANSWER, sdp.description);
            socket.sendText(eyeSightMessage.getRaw());
        } catch (Exception e) {
            FileLogger.error(TAG, "Send Call Answer", e);
        }
    }

    /**
     * Returns the connection's own live flag, so callers can observe changes rather than read a
     * snapshot.
     */
    public ObservableBoolean isConnected() {
        return socket.connected;
    }

    /**
     * Adds an observer for an incoming socket message.
     *
     * @param observer The observer
     */
    public void addObserver(SignalingEvents observer) {
        FileLogger.debug(TAG, "Adding Observer");
        observers.add(observer);
    }

    /**
     * Notifies the observers of an incoming socket message.
     */
    public void notifyObservers(Message2 message) {
        FileLogger.debug(TAG, "Notifying Observers + " + message);
        // The list size is read on each pass. An observer added during a callback is therefore
        // notified in this same pass, while removing one at or before the current index makes the
        // loop skip the next observer.
        for (int i = 0; i < observers.size(); i++) {
            SignalingEvents observer = observers.get(i);
            // A message type with no case below reaches no observer.
            switch (message.getType()) {
                case ABORT:
                    observer.onAbort(message);
                    break;
                case ALERT:
                    observer.onAlert(message);
                    break;
                case ANNOTATION:
                    observer.onAnnotation(message);
                    break;
                case ANSWER:
                    observer.onAnswer(message);
                    break;
                case AV_STATE:
                    observer.onAvState(message);
                    break;
                case CALL_SETUP:
                    observer.onCallSetup(message);
                    break;
                case CALL_SETUP_ACK:
                    observer.onCallSetupAck(message);
                    break;
                case CHAT:
                    observer.onChat(message);
                    break;
                case CONNECT:
                    observer.onConnect(message);
                    break;
                case DISCONNECT:
                    // DISCONNECT is the only type whose callback gets no message argument.
                    observer.onDisconnect();
                    break;
                case ERROR:
                    observer.onError(message);
                    break;
                case HANGUP:
                    observer.onHangup(message);
                    break;
                case ICE:
                    observer.onIceCandidate(message);
                    break;
                case IGNORE:
                    observer.onIgnore(message);
                    break;
                case OFFER:
                    observer.onOffer(message);
                    break;
                case PONG:
                    observer.onPong(message);
                    break;
                case SESSION_HASH_UPDATED:
                    observer.onSessionHashUpdated(message);
                    break;
                case SNAPSHOT:
                    observer.onSnapshot(message);
                    break;
                case ZOOM:
                    observer.onZoom(message);
                    break;

            }
        }
    }

    /**
     * Removes an observer for an incoming socket message.
     *
     * @param observer The observer
     */
    public void removeObserver(SignalingEvents observer) {
        observers.remove(observer);
    }


    /**
     * PING, DATA, ALERT and ABORT events have no case, so message stays null and they are dropped
     * with a warning at the null check below.
     */
    @Override
    public void onEvent(WebSocketTypes.EventType event, final Object payload) {
        Message2 message = null;
        try {
            switch (event) {
                case CLOSE:
                    FileLogger.info(TAG, "CLOSE");
                    // The synthetic message carries only a type field. A JSONException from the
                    // initializer's put is caught at the bottom of this method.
                    message = new Message2(new JSONObject() {{
                        put("type", Message2.MessageType.DISCONNECT.name());
                    }});
                    break;
                case CONNECT:
                    apiService.state.set(EyeSightApiService.ConnectionState.LIVE_CONNECTION);
                    callManager.sendPing();
                    callManager.sendPing();
                    FileLogger.info(TAG, "READY_FOR_CALL");
                    message = new Message2(new JSONObject() {{
                        put("type", Message2.MessageType.CONNECT.name());
                    }});
                    // A pending connect callback is resolved here only on the first CONNECT; CLOSE
                    // never resolves it.
                    if (connectCallback != null) {
                        connectCallback.onConnected();
                        connectCallback = null;
                    }
                    break;
                case ERROR:
                    FileLogger.info(TAG, "ERROR");
                    // A null payload becomes -1. A payload that is not an Integer throws
                    // ClassCastException, which the catch at the end of this method does not
                    // cover, so it reaches the caller.
                    final int code = payload != null ? (int) payload : -1;
                    message = new Message2(new JSONObject() {{
                        put("type", Message2.MessageType.ERROR.name());
                        put("payload", code);
                    }});
                    // ERROR resolves a pending connect as a failure, so each connect attempt gets
                    // at most one of onConnected or onDisconnected.
                    if (connectCallback != null) {
                        connectCallback.onDisconnected();
                        connectCallback = null;
                    }
                    break;
                case PONG:
                    FileLogger.debug(TAG, "PONG");
                    // A non-String payload throws ClassCastException here, outside the JSON catch,
                    // just like the ERROR cast.
                    final String payloadString = (String) payload;
                    message = new Message2(new JSONObject() {{
                        put("type", Message2.MessageType.PONG.name());
                        put("payload", payloadString);
                    }});
                    break;
                case MESSAGE:
                    Message2 received = null;
                    try {
                        // Bad JSON, an unknown type name (valueOf throws) or a codec failure all
                        // leave message null. The break then reaches the null check, so the drop
                        // is logged twice.
                        JSONObject json = new JSONObject((String) payload);
                        received = MessageCodec.decode(Message2.MessageType.valueOf(json.getString("type")), json);
                    } catch (Exception ex) {
                        FileLogger.warning(TAG, "Dropping message");
                        break;
                    }
                    // Assigned before dispatchSignal runs, so observers still receive the message
                    // if dispatching throws.
                    message = received;
                    try {
                        if (received != null) {
                            FileLogger.info(TAG, "Message JSON\t" + payload);
                        }
                        // Dispatch runs before notifyObservers, so callId is already updated and
                        // the CallService intent already sent when observers see CALL_SETUP, OFFER
                        // or ANSWER.
                        dispatchSignal(received);
                    } catch (Exception e) {
                        FileLogger.warning(TAG, "Dropping message");
                    }
                    break;
            }
            if (message == null) {
                FileLogger.warning(TAG, "WebSocket Api Wierd object. Dropping.");
                return;
            }
            notifyObservers(message);
        } catch (JSONException | ParseException e) {
            FileLogger.error(TAG, "WebSocket Event: JSON/Parse Exception", e);
        }

    }

    /**
     * Hands received offers and answers to the call service and
     * acknowledges call setups.
     *
     * @param message the received message, may be null
     */
    private void dispatchSignal(Message2 message) {
        if (message != null) {
            switch (message.getType()) {
                case ANSWER:
                    // The payload's toString becomes the SDP text, and the type comes from the
                    // message type. The sender's session id and creation time are passed on
                    // unchanged.
                    SessionDescription answer = new SessionDescription(
                            SessionDescription.Type.ANSWER, message.getPayload().toString());
                    notifyAnswerReceived(
                            message.getFrom(), answer, message.getCreated().getTime());
                    break;
                case CALL_SETUP:
                    handleCallSetup(message);
                    break;
                case OFFER:
                    SessionDescription offer = new SessionDescription(
                            SessionDescription.Type.OFFER, message.getPayload().toString());
                    notifyOfferReceived(message.getFrom(), offer, message.getCreated().getTime());
                    break;
            }
        }
    }

    public ForegroundPinger getCallManager() {
        return callManager;
    }

    /**
     * Replies only to the sender, keyed under "sessionIds". For example, a CALL_SETUP from session
     * "s1" with payload "c9" sets callId to "c9", then acks with payload "c9" to {"sessionIds":
     * ["s1"]}. A non-String payload throws, and onEvent logs it as a drop but still notifies
     * observers.
     */
    private void handleCallSetup(Message2 message) {
        List<String> receipients = new ArrayList<>();
        receipients.add(message.getFrom());
        Map<String, List<String>> sessions = new HashMap<>();
        sessions.put("sessionIds", receipients);
        callId = (String) message.getPayload();
        sendCallSetupAck(sessions, (String) message.getPayload());
    }

    /**
     * The callId extra comes from the last CALL_SETUP received, so it is null if no setup arrived
     * before this offer.
     */
    private void notifyOfferReceived(String from, SessionDescription sdp, long created) {
        Intent intent = new Intent(apiService, CallService.class);
        intent.setAction("io.pristine.OfferReceived");
        intent.putExtra("From Session ID", from);
        intent.putExtra("sdp", sdp.description);
        intent.putExtra("created", created);
        intent.putExtra("sdpType", sdp.type.canonicalForm());
        intent.putExtra("callId", callId);
        apiService.startService(intent);
    }

    /**
     * Builds the same intent as an offer, but without a callId extra.
     */
    private void notifyAnswerReceived(String from, SessionDescription sdp, long created) {
        Intent intent = new Intent(apiService, CallService.class);
        intent.setAction("io.pristine.AnswerReceived");
        intent.putExtra("From Session ID", from);
        intent.putExtra("sdp", sdp.description);
        intent.putExtra("created", created);
        intent.putExtra("sdpType", sdp.type.canonicalForm());
        apiService.startService(intent);
    }
}
