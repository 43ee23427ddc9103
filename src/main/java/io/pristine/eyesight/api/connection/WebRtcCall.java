/*
 * Drives a WebRTC audio and video call over a single peer connection. A caller posts the setup,
 * offer/answer, ICE and teardown steps through the public methods. The library's observer
 * callbacks (ICE state, streams, data channel, SDP results) come back on its own threads, and most
 * of them are re-posted to handler before they touch connection state. Remote SDP is adjusted
 * before it is applied, and the local SDP may be switched to send-only video. Remote ICE
 * candidates wait in a queue until a local description exists. Observable fields publish media,
 * ICE, flash, mute and snapshot readiness to bound views. A data channel feeds SnapshotTransfer,
 * and device audio routing is saved at construction and put back when the call closes.
 */
package io.pristine.eyesight.api.connection;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.ObservableArrayList;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import io.pristine.eyesight.api.app.AbstractEyeSightApplication;
import io.pristine.eyesight.api.device.DeviceModels;
import io.pristine.eyesight.api.device.SnapshotTransfer;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Snapshot;
import io.pristine.eyesight.api.model.ZoomRange;
import io.pristine.eyesight.api.service.CallEventListener;
import io.pristine.eyesight.api.service.CallService;
import io.pristine.eyesight.api.support.CallController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioManager;

/**
 * Runs one WebRTC call for CallService. Almost all work is posted to handler, which runs on the
 * call service's looper, so peerConnection, the tracks and pendingIceCandidates are touched from
 * that one thread. Tasks run in the order they are posted, so the caller's order sets the
 * lifecycle: createPeerConnectionFactory, with given or fixed parameters, creates the factory,
 * prepareConstraints builds the constraints, initializeCall creates the connection, and close
 * tears everything down.
 */
public final class WebRtcCall implements CallController, PeerConnection.Observer, SdpObserver {
    /**
     * Created inside the task that createPeerConnectionFactory posts, and disposed as the last
     * step of close. startPeerConnection returns early while it is null, so a call cannot start
     * before that task has run.
     */
    private PeerConnectionFactory peerConnectionFactory;
    /**
     * toggleAudio stores the negation of the microphone track's enabled state here, so the value
     * is true while the track is disabled. isMicrophoneMuted returns this field.
     */
    private final ObservableBoolean audioEnabled = new ObservableBoolean(false);
    /**
     * Passed as is to the PeerConnectionFactory constructor. When it is non-null, its
     * networkIgnoreMask is logged first. close resets it to null.
     */
    private PeerConnectionFactory.Options factoryOptions = null;
    /**
     * Set by onAddStream only for a stream that has exactly one video track. swapVideos uses it to
     * move the remote track's renderer.
     */
    private MediaStream remoteStream;
    /**
     * Created on the first DISCONNECTED report and reused for later ones. A CONNECTED report or
     * close cancels it and nulls it, which discards every check still scheduled on it.
     */
    private Timer disconnectTimer;
    private MediaConstraints pcConstraints;
    /**
     * The same list object that initializeCall received, not a copy. close clears it, and that
     * empties the caller's list too.
     */
    private List<PeerConnection.IceServer> iceServers;
    private MediaConstraints audioConstraints;
    /**
     * Set in onCreateSuccess on the library's thread, after any send-only change. onSetSuccess
     * later hands it to listeners as the SDP to signal.
     */
    private SessionDescription localDescription;
    private VideoTrack localVideoTrack;
    private VideoRenderer localRenderer;
    private VideoRenderer remoteRenderer;
    private VideoTrack remoteVideoTrack;
    private AudioTrack localAudioTrack;
    private PeerConnection peerConnection;
    /**
     * This flag and the two below are true only while the matching track exists and ICE reports
     * CONNECTED or COMPLETED. updateMediaState recomputes all three together.
     */
    private final ObservableBoolean sendingLocalVideo = new ObservableBoolean(false);
    private final ObservableBoolean receivingRemoteVideo = new ObservableBoolean(false);
    private final ObservableBoolean sendingLocalAudio = new ObservableBoolean(false);
    private MediaStream localStream;
    /**
     * True only while a snapshot manager exists, the primary video is flowing and no transfer is
     * active. updateMediaState derives it.
     */
    private final ObservableBoolean readyForSnapshot = new ObservableBoolean(false);
    /**
     * Remote candidates that could not be added yet, because there was no connection, no local
     * description, or the add was refused. drainIceCandidates retries them after each successful
     * description step.
     */
    private Set<IceCandidate> pendingIceCandidates = new HashSet<>();
    private DataChannel dataChannel;
    /**
     * Starts CLOSED and is shared with every SnapshotTransfer built here, so observers of
     * getDataChannelState see the same field.
     */
    private ObservableField<DataChannel.State> dataChannelState = new ObservableField<>(DataChannel.State.CLOSED);
    private String videoCodec;
    private boolean preferIsac;
    /**
     * Tracks whether pauseVideo stopped the source, so that setVideoRunning calls stop or restart
     * only on a real change.
     */
    private boolean videoSourceStopped;
    /**
     * Set by the first reportError task. Queued description, stream and offer/answer tasks then
     * return early. createPeerConnectionFactory clears it, both right away and again inside its
     * posted task.
     */
    private boolean factoryError;
    /**
     * True while the remote video is the primary one. swapVideos flips it. It decides which stream
     * gates snapshot readiness and which kind of snapshot takeSnapshot asks for.
     */
    private boolean localPrimary = true;
    private SnapshotTransfer snapshotsManager;
    /**
     * Set from initializeCall, then overwritten by createOffer (true) or createAnswer (false).
     * onSetSuccess reads it to tell the offering flow from the answering flow.
     */
    private boolean isInitiator;
    private MediaConstraints videoConstraints;
    /**
     * Counted by setupMediaConstraints. startPeerConnection uses it to pick the front camera, and
     * switchCamera needs it to be at least two.
     */
    private int cameraCount;
    private VideoCapturerAndroid videoCapturer;
    private VideoSource videoSource;
    private AudioSource audioSource;
    private VideoRenderer.Callbacks localCallbacks;
    private VideoRenderer.Callbacks remoteCallbacks;
    /**
     * Only createPeerConnectionFactory assigns it, and it assigns true. It is applied to the local
     * track when that track is created and to the remote track in onAddStream.
     */
    private boolean localVideoEnabled;
    private final ObservableField<PeerConnection.IceConnectionState> iceConnectionState = new ObservableField<>(PeerConnection.IceConnectionState.NEW);
    private PeerConnectionParams config;
    /**
     * Wall-clock milliseconds of the most recent CONNECTED report.
     */
    private long connectedSinceMillis = 0;
    private final ObservableBoolean iceConnected = new ObservableBoolean(false);
    private final ObservableBoolean flashOn = new ObservableBoolean(false);
    private final ObservableBoolean flashAvailable = new ObservableBoolean(false);
    private CallService callService;
    private MediaConstraints sdpConstraints;
    /**
     * These three are captured in the constructor, before the microphone is unmuted, so
     * restoreAudioState can put back the mute flag, the speakerphone and the audio mode.
     */
    private final boolean micWasMuted;
    private final boolean speakerWasOn;
    private final int audioModeBefore;
    /**
     * Set by configureAudioRouting on the main looper when it starts SCO. restoreAudioState stops
     * SCO only when this flag is set, and then clears it.
     */
    private boolean bluetoothScoStarted;
    /**
     * All posted call work runs on this handler, in the order it was posted.
     */
    private Handler handler;
    private Timer statsTimer;
    /**
     * A plain ArrayList of listeners. The posted tasks walk it on handler's thread. The final
     * close task clears it.
     */
    private List<CallController.CallListener> observers;
    private BroadcastReceiver headsetReceiver;

    public WebRtcCall(CallService service) {
        FileLogger.info("[GPCA]", "Allocating " + this.getClass().getSimpleName());

        this.callService = service;
        // The device audio state is read before setMicrophoneMute(false) changes it, so what gets
        // restored later is the state from before the call.
        AudioManager audio = (AudioManager) callService.getSystemService(Context.AUDIO_SERVICE);
        micWasMuted = audio.isMicrophoneMute();
        speakerWasOn = audio.isSpeakerphoneOn();
        audioModeBefore = audio.getMode();
        audio.setMicrophoneMute(false);

        // Built on the same looper as the service's handler. Tasks posted here and tasks posted
        // there therefore share one thread and run in posting order.
        handler = new Handler(callService.getHandler().getLooper());
        // The timer exists from construction. close cancels it and nulls it, and startStatsTimer
        // creates a new one when the field is null.
        statsTimer = new Timer();
        observers = new ArrayList<>();

        //configure headset listener
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                configureAudioRouting();
            }
        };
        // Registered for the whole call and unregistered in close. Each headset plug or
        // unplug reruns the audio routing.
        callService.registerReceiver(headsetReceiver, filter);
    }

    @Override
    public void prepareConstraints() {
        prepareConstraints(null);
    }

    public void prepareConstraints(MediaConstraints mediaConstraints) {
        // Only the posted task does the work. setupMediaConstraints reads config, so the factory
        // setup must have been called first; its task, being earlier in the queue, then runs
        // before this one.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setupMediaConstraints();
            }
        });
    }

    @Override
    public void createPeerConnectionFactory() {
        // Uses fixed parameters and runs the same factory setup as createPeerConnectionFactory(PeerConnectionParams).
        PeerConnectionParams config = new PeerConnectionParams(
                true, 0, 0, 30, 0, "VP8",
                true, 32, "OPUS",
                false, false);

        FileLogger.info("[GPCA]", "Creating Peer Conneciton Factory with parameters", config.toJson());

        createPeerConnectionFactory(config);
    }

    @Override
    public void createPeerConnectionFactory(final PeerConnectionParams peerConnectionParameters) {
        // These resets run on the calling thread at once, but the factory is built later in the
        // posted task. Setting NEW lets a call that was closed before start again, because
        // initializeCall and startPeerConnection bail out on CLOSED.
        iceConnectionState.set(PeerConnection.IceConnectionState.NEW);
        this.config = peerConnectionParameters;
        this.localVideoEnabled = true;
        this.preferIsac = false;
        this.videoSourceStopped = false;
        this.factoryError = false;

        if (peerConnectionFactory != null) {

        }

        // Only the references are dropped here. The objects themselves are disposed in close.
        peerConnectionFactory = null;
        peerConnection = null;
        localDescription = null;
        localStream = null;
        videoCapturer = null;
        localVideoTrack = null;
        localRenderer = null;
        remoteRenderer = null;
        remoteVideoTrack = null;
        localAudioTrack = null;

        // With every track now null, updateMediaState turns the three sending and receiving flags
        // off.
        updateMediaState();

        handler.post(new Runnable() {
            @Override
            public void run() {
                FileLogger.debug("[GPCA]", "Creating PCFactory");

                factoryError = false;

                //apply initialization parameters to WebRTC
                videoCodec = "VP8";
                // Only the exact strings "VP9" and "H264" change the choice. Anything else,
                // including null or "vp9" in lower case, leaves VP8.
                if (config.videoCodec != null) {
                    if (config.videoCodec.equals("VP9")) {
                        videoCodec = "VP9";
                    } else if (config.videoCodec.equals("H264")) {
                        videoCodec = "H264";
                    }
                }

                FileLogger.info("[GPCA]", "Pereferred video codec", new HashMap<String, Object>() {{
                    put("videoCodec", videoCodec);
                }});

                // preferIsac is read only by setRemoteDescription. There it goes through
                // preferCodec, which returns the SDP unchanged.
                if (config.audioCodec != null && config.audioCodec.equals("ISAC")) {
                    preferIsac = true;
                }

                // OpenSL ES is blacklisted for this device whenever config.useOpenSlEs is false.
                WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(!config.useOpenSlEs);

                // If the Android globals fail to initialize, each listener gets a message, but the
                // task goes on and still builds the factory.
                if (!PeerConnectionFactory.initializeAndroidGlobals(
                        callService, true, true,
                        config.videoHwAcceleration)) {
                    for (CallListener listener : observers) {
                        FileLogger.error("[GPCA]", "Failed to initialize android globals");
                        listener.onMessageReceived("Failed to initializeAndroidGlobals");
                    }
                }
                if (factoryOptions != null) {
                    FileLogger.debug("[GPCA]", "Factory option: " + factoryOptions.networkIgnoreMask, new HashMap<String, Object>() {
                        {
                            put("networkIgnoreMask", factoryOptions.networkIgnoreMask);
                        }
                    });
                }
                peerConnectionFactory = new PeerConnectionFactory(factoryOptions);
                FileLogger.info("[GPCA]", "Peer connection pcFactory created.");
            }
        });
    }

    @Override
    public void initializeCall(final Activity activity, final EglBase.Context localRenderContext, final EglBase.Context remoteRenderContext,
                               final SurfaceViewRenderer localVideo, final SurfaceViewRenderer remoteVideo,
                               final List<PeerConnection.IceServer> turnServices,
                               final VideoCapturerAndroid.CameraEventsHandler capturerEventsHandler,
                               final boolean isInitiator) {
        // Recorded before the checks below, so it holds the given value even when this call
        // returns early. startPeerConnection creates the data channel only when it is true.
        this.isInitiator = isInitiator;

        // Returns early if no factory setup has run, since config is set only by
        // createPeerConnectionFactory.
        if (config == null) {
            FileLogger.error("[GPCA]", "Cannot create PeerConnection without initializing factory");
            return;
        }

        // The render callbacks and ICE servers are stored before the finishing and closed checks.
        // They therefore stay set even when this call bails out.
        localCallbacks = localVideo;
        remoteCallbacks = remoteVideo;

        iceServers = turnServices;

        if (activity.isFinishing()) {
            FileLogger.info("[GPCA]", "Activity is finishing, bail out");
            return;
        }

        // close marks the state CLOSED, so a late initializeCall after teardown starts nothing. A
        // new createPeerConnectionFactory resets it to NEW.
        if (iceConnectionState.get().equals(PeerConnection.IceConnectionState.CLOSED)) {
            FileLogger.info("[GPCA]", "Bailing out since we already closed");
            return;
        }

        // The work is deferred to handler. Because it sits behind the factory and constraint tasks
        // posted earlier, it sees their results.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startPeerConnection(activity, localRenderContext, remoteRenderContext, capturerEventsHandler);
            }
        });
    }

    @Override
    public void createOffer() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Does nothing without a connection or after an error. On success the library
                // calls onCreateSuccess, and on failure onCreateFailure.
                if (peerConnection != null && !factoryError) {
                    FileLogger.info("[GPCA]", "PC Create OFFER");
                    // Marks this side as the offerer so that onSetSuccess hands the local offer to
                    // listeners once it is set.
                    isInitiator = true;
                    peerConnection.createOffer(WebRtcCall.this, sdpConstraints);
                }
            }
        });

    }

    @Override
    public void createAnswer() {
        // Handler.post returns false when the looper is quitting. That case is only logged.
        if (!handler.post(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !factoryError) {
                    FileLogger.info("[GPCA]", "PC create ANSWER");
                    // Marks this side as the answerer, so onSetSuccess treats the first success
                    // after an answer exists as the local answer step.
                    isInitiator = false;
                    peerConnection.createAnswer(WebRtcCall.this, sdpConstraints);
                } else {
                    FileLogger.error("[GPCA]", "Failed to create answer", new HashMap<String, Object>() {
                        {
                            put("PC Allocated", Boolean.toString(peerConnection != null));
                            put("Error", Boolean.toString(factoryError));
                        }
                    });
                    // Without a connection, or after an error, the whole call service is shut down
                    // instead of answering.
                    callService.shutdown();
                }
            }
        })) {
            FileLogger.error("[GPCA]", "Failed to create answer -- handler rejected");
        }
    }

    @Override
    public void setCallListener(CallListener listener) {
        // No duplicate check is made: a listener added twice receives every event twice.
        observers.add(listener);
    }

    @Override
    public void removeCallListener(CallListener listener) {
        observers.remove(listener);
    }

    private void restoreAudioState() {
        AudioManager audio = (AudioManager) callService.getSystemService(Context.AUDIO_SERVICE);
        // Puts back the values captured in the constructor, undoing the mute and routing changes
        // made by the constructor and by configureAudioRouting.
        audio.setMicrophoneMute(micWasMuted);
        audio.setSpeakerphoneOn(speakerWasOn);
        audio.setMode(audioModeBefore);
        if (bluetoothScoStarted) {
            audio.stopBluetoothSco();
            bluetoothScoStarted = false;
        }
    }

    @Override
    public void close() {
        FileLogger.info("[GPCA]", "Attempt Close");
        // All teardown runs on handler, so it follows any call task already queued. The final
        // return only reports whether posting worked.
        if (handler.post(new Runnable() {
            @Override
            public void run() {
                FileLogger.info("[GPCA]", "Close");
                // Audio is restored first, so device routing is back to normal even if a later
                // teardown step throws.
                restoreAudioState();
                if (headsetReceiver != null) {
                    try {
                        // Unregistering a receiver that is not registered throws
                        // IllegalArgumentException. That exception is caught, and the field is
                        // nulled so the next close skips this step.
                        WebRtcCall.this.callService.unregisterReceiver(headsetReceiver);
                    } catch (IllegalArgumentException iae) {
                        FileLogger.debug("[GPCA]", "Reciever already unregistered!", iae);
                    }
                    headsetReceiver = null;
                }
                // Marked CLOSED early, so a startPeerConnection task still queued behind this one,
                // and any later initializeCall, return without building a new connection.
                iceConnectionState.set(PeerConnection.IceConnectionState.CLOSED);

                if (statsTimer != null) {
                    FileLogger.debug("[GPCA]", "Cancelling stats timer.");
                    statsTimer.cancel();
                    statsTimer = null;
                }

                // A disconnect check still pending would otherwise see the next call's state.
                if (disconnectTimer != null) {
                    disconnectTimer.cancel();
                    disconnectTimer = null;
                }

                // The data channel is closed and disposed before the peer connection that owns it.
                if (dataChannel != null) {
                    dataChannel.close();
                    dataChannel.dispose();
                    dataChannel = null;
                }

                if (peerConnection != null) {
                    FileLogger.debug("[GPCA]", "Disposing peerconnection.");
                    peerConnection.close();
                    peerConnection.dispose();
                    peerConnection = null;
                } else {
                    FileLogger.info("[GPCA]", "Set State Closed");
                    iceConnectionState.set(PeerConnection.IceConnectionState.CLOSED);
                }

                localCallbacks = null;
                remoteCallbacks = null;

                // Sources are disposed only after the peer connection that used them is gone.
                if (videoSource != null) {
                    FileLogger.debug("[GPCA]", "Disposing Video Source");
                    videoSource.dispose();
                    videoSource = null;
                }

                if (audioSource != null) {
                    audioSource.dispose();
                    audioSource = null;
                }

                audioConstraints = null;

                // This empties the list object passed to initializeCall, not a copy of it.
                if (iceServers != null) {
                    iceServers.clear();
                }

                localDescription = null;

                localVideoTrack = null;
                localRenderer = null;
                remoteRenderer = null;
                remoteVideoTrack = null;
                config = null;
                videoCapturer = null;
                videoConstraints = null;
                localStream = null;
                pcConstraints = null;
                localAudioTrack = null;

                // With every track null, the sending and receiving flags go false.
                // readyForSnapshot follows snapshotsManager, which is left in place.
                updateMediaState();

                sdpConstraints = null;

                // The factory is disposed last, after the connection and sources that were made
                // from it.
                if (peerConnectionFactory != null) {
                    FileLogger.info("[GPCA]", "Closing peer connection pcFactory.");
                    peerConnectionFactory.dispose();
                    peerConnectionFactory = null;
                }
                factoryOptions = null;

                // Posted again so that listeners hear onCallFailed only after this teardown task
                // has finished. Listeners are dropped afterwards, so a new listener has to be
                // added for any later call. A copy is walked, since a listener may remove itself.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (CallListener listener : new ArrayList<>(observers)) {
                            listener.onCallFailed();
                        }

                        observers.clear();
                    }
                });


                FileLogger.debug("[GPCA]", "Closing peer connection done.");
            }
        })) {
            FileLogger.info("[GPCA]", "Posted peer connection close");
        } else {
            FileLogger.error("[GPCA]", "Failed to post close peer connection....");
        }
    }

    @Override
    public void addIceCandidate(final IceCandidate candidate) {
        // Built on the caller's thread. queueSize is the queue length at the time of the call, not
        // at the time the posted task runs.
        final HashMap<String, Object> candidateInfo = new HashMap<String, Object>() {
            {
                put("sdp", candidate.sdp);
                put("sdpMidLineIndex", candidate.sdpMLineIndex);
                put("sdpMid", candidate.sdpMid);
                put("queueSize", pendingIceCandidates.size());
            }
        };

        FileLogger.info("[GPCA]", "Adding Remote ICE Candidate", candidateInfo);

        if (!handler.post(new Runnable() {
            @Override
            public void run() {
                // A candidate is queued when there is no connection yet, when no local description
                // exists, or when the library refuses it. For example, candidates that arrive
                // before the answer is set wait here until onSetSuccess drains them.
                if (peerConnection == null ||
                        peerConnection.getLocalDescription() == null ||
                        !peerConnection.addIceCandidate(candidate)) {
                    // HashSet.add returns false when an equal element is already queued, so a
                    // repeated candidate is only logged.
                    if (pendingIceCandidates.add(candidate)) {

                        FileLogger.info("[GPCA]", "Added ice candidate to queue", new HashMap<String, Object>() {
                            {
                                put("sdp", candidate.sdp);
                                put("sdpMidLineIndex", candidate.sdpMLineIndex);
                                put("sdpMid", candidate.sdpMid);
                                put("queueSize", pendingIceCandidates.size());
                            }
                        });
                    } else {
                        FileLogger.error("[GPCA]", "Failed to queue ice candidate and peer connection isn't ready", candidateInfo);
                    }

                } else {
                    FileLogger.info("[GPCA]", "Added remote ice candidate to peerconnection", candidateInfo);
                }
            }
        })) {
            FileLogger.error("[GPCA]", "Failed to add Remote ICE candidate via handler", candidateInfo);
        }
    }

    @Override
    public void setRemoteDescription(final SessionDescription description) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // This guard also keeps config safe to read below, because close nulls config in
                // the same task that nulls peerConnection.
                if (peerConnection == null || factoryError) {
                    FileLogger.debug("[GPCA]", "peerConnection is null. Error = " + factoryError);
                    return;
                }
                // Prefer ISAC if requested
                String sdpDescription = description.description;
                if (preferIsac) {
                    FileLogger.debug("[GPCA]", "Prefer ISAC");
                    sdpDescription = preferCodec(sdpDescription, "ISAC", true);
                }

                // Prefer the configured video codec.
                sdpDescription = preferCodec(sdpDescription, videoCodec, false);

                // Set video start bitrate according to the connection parameters.
                if (config.videoStartBitrate > 0) {
                    FileLogger.verbose("[GPCA]", "Video Start Bitrate > 0");
                    sdpDescription = setBitrateInSdp("VP8", true, sdpDescription, config.videoStartBitrate);
                    sdpDescription = setBitrateInSdp("VP9", true, sdpDescription, config.videoStartBitrate);
                    sdpDescription = setBitrateInSdp("H264", true, sdpDescription, config.videoStartBitrate);
                }

                // Set audio max bitrate according to the connection parameters.
                if (config.audioStartBitrate > 0) {
                    FileLogger.verbose("[GPCA]", "Audio Start Bitrate > 0");
                    sdpDescription = setBitrateInSdp("opus", false, sdpDescription, config.audioStartBitrate);
                }

                final String finalSdpDescription = sdpDescription;
                FileLogger.debug("[GPCA]", "Set remote SDP.", new HashMap<String, Object>() {
                    {
                        put("remoteSDP", finalSdpDescription);
                    }
                });

                // The remote type (offer or answer) is kept, and only the SDP text is replaced.
                SessionDescription sdpRemote = new SessionDescription(description.type, sdpDescription);

                // The library reports the result through onSetSuccess or onSetFailure on this
                // object.
                peerConnection.setRemoteDescription(WebRtcCall.this, sdpRemote);
            }
        });
    }

    private void setupMediaConstraints() {
        // Create peer connection constraints.
        pcConstraints = new MediaConstraints();

        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        // Create video constraints if video call is enabled.
        cameraCount = CameraEnumerationAndroid.getDeviceCount();
        boolean videoCallEnabled = true;

        if (cameraCount == 0) {
            FileLogger.warning("[GPCA]", "No camera on device. Switch to audio only call.");
            videoCallEnabled = false;
        }

        if (videoCallEnabled) {
            videoConstraints = new MediaConstraints();
            int videoWidth = config.width;
            int videoHeight = config.height;

            // If HW video encoder if supported and video resolution is not
            // specified force it to HD.
            if ((videoWidth == 0 || videoHeight == 0) && config.videoHwAcceleration &&
                    MediaCodecVideoEncoder.isVp8HwSupported()) {
                videoWidth = 1280;
                videoHeight = 720;
            }

            // Add video resolution constraints.
            if (videoWidth > 0 && videoHeight > 0) {
                // Each side is capped at 1280, so 1920x1080 becomes 1280x1080. Setting min equal
                // to max asks the capturer for exactly that size.
                videoWidth = Math.min(videoWidth, 1280);
                videoHeight = Math.min(videoHeight, 1280);
                videoConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("minWidth", Integer.toString(videoWidth)));
                videoConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("maxWidth", Integer.toString(videoWidth)));
                videoConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("minHeight", Integer.toString(videoHeight)));
                videoConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("maxHeight", Integer.toString(videoHeight)));
            }

            // Add fps constraints.
            int videoFps = config.fps;
            // A zero or negative fps adds no frame-rate limit. A value of 60 is capped to
            // maxFrameRate 30.
            if (videoFps > 0) {
                videoFps = Math.min(videoFps, 30);
                videoConstraints.mandatory.add(
                        new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(videoFps)));
            }
        }

        // Create audio constraints.
        audioConstraints = new MediaConstraints();
        // When noAudioProcessing is set, echo cancellation, gain control, the highpass filter and
        // noise suppression are all turned off.
        if (config.noAudioProcessing) {
            FileLogger.debug("[GPCA]", "Disabling audio processing");
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
        }

        // Create SDP constraints.
        sdpConstraints = new MediaConstraints();
        // createOffer and createAnswer both use these constraints, so each side asks to receive
        // both audio and video.
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveAudio", "true"));
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo", "true"));
    }

    /**
     * Creates the peer connection and the local media tracks.
     * Bails out if the call was already closed or the activity is finishing.
     */

    private void startPeerConnection(final Activity activity, final EglBase.Context localRenderContext, final EglBase.Context remoteRenderContext, final VideoCapturerAndroid.CameraEventsHandler cameraEventsHandler) {
        FileLogger.info("[GPCA]", "ICE State:" + iceConnectionState.get().name());

        // Repeated on handler's thread because close or the activity finishing may have
        // happened after initializeCall posted this task.
        if (iceConnectionState.get().equals(PeerConnection.IceConnectionState.CLOSED)) {
            FileLogger.info("[GPCA]", "Bailing out since we already closed");
            return;
        }

        if (activity.isFinishing()) {
            FileLogger.info("[GPCA]", "Activity is finishing, bail out");
            return;
        }

        // The factory is null until the task from createPeerConnectionFactory runs, and again
        // after close has disposed it.
        if (peerConnectionFactory == null || factoryError) {
            FileLogger.warning("[GPCA]", "Peerconnection pcFactory is not created");
            return;
        }

        try {
            // A failure here is logged and setup continues without these hardware options.
            peerConnectionFactory.setVideoHwAccelerationOptions(localRenderContext, remoteRenderContext);
        } catch (RuntimeException exception) {
            FileLogger.error("[GPCA]", "Failed to set Video HW Options", exception);
        }

        FileLogger.debug("[GPCA]", "Create peer connection.");

        // pcConstraints is dereferenced here, so the prepareConstraints task must already have
        // run.
        FileLogger.debug("[GPCA]", "PCConstraints: " + pcConstraints.toString());
        if (videoConstraints != null) {
            FileLogger.debug("[GPCA]", "VideoConstraints: " + videoConstraints.toString());
        }
        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(iceServers);

        // TCP candidates are only useful when connecting to a server that supports
        // ICE-TCP.

        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        // Bundling every media section on one transport with RTCP multiplexed and ECDSA
        // certificates. Both sides must support these policies or negotiation fails.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;


        // The closed and finishing checks are repeated just before the connection is created,
        // since the activity state is owned by the main thread.
        if (iceConnectionState.get().equals(PeerConnection.IceConnectionState.CLOSED)) {
            FileLogger.info("[GPCA]", "Bailing out since we already closed");
            return;
        }

        if (activity.isFinishing()) {
            FileLogger.info("[GPCA]", "Activity is finishing, bail out");
            return;
        }

        // This object is the observer, so ICE, stream and data channel callbacks arrive in the
        // PeerConnection.Observer methods below.
        peerConnection = peerConnectionFactory.createPeerConnection(
                rtcConfig, pcConstraints, this);

        // Only the offering side opens the data channel. The answering side gets it through
        // onDataChannel.
        if (isInitiator) {
            createDataChannel();
        }
        localStream = peerConnectionFactory.createLocalMediaStream("MediaStream0");

        if (CameraEnumerationAndroid.getDeviceCount() > 0) {

            // Create video source from the local camera.
            String firstCamera = CameraEnumerationAndroid.getDeviceName(0);
            String front = CameraEnumerationAndroid.getNameOfFrontFacingDevice();
            // Example: cameraCount 2 with a front camera opens the front one. cameraCount 1, or no
            // front camera found, opens device 0.
            String name = (cameraCount <= 1 || front == null) ? firstCamera : front;
            FileLogger.debug("[GPCA]", "Opening camera: " + name);

            videoCapturer = VideoCapturerAndroid.create(name, cameraEventsHandler, localRenderContext);

            // Returning here skips the audio track and the stream. reportError sets factoryError,
            // so queued SDP and stream tasks also stop.
            if (videoCapturer == null) {
                reportError("Failed to open camera");
                return;
            }

            videoSource = peerConnectionFactory.createVideoSource(videoCapturer, videoConstraints);

            // The track id is built from the device manufacturer and model, with spaces turned
            // into dashes.
            String id = ("EyeSight-Local-Video-Track"
                    + "-" + android.os.Build.MANUFACTURER
                    + "-" + android.os.Build.MODEL)
                    .replace(' ', '-');
            localVideoTrack = peerConnectionFactory.createVideoTrack(id, videoSource);

            localVideoTrack.setEnabled(localVideoEnabled);

            // The renderer is attached only if views were given. attachRenderers can attach it later.
            if (localCallbacks != null) {
                localRenderer = new VideoRenderer(localCallbacks);
                localVideoTrack.addRenderer(localRenderer);
            }

            if (!localStream.addTrack(localVideoTrack)) {
                FileLogger.error("[GPCA]", "Failed to add local video track");
            } else {
                FileLogger.info("[GPCA]", "Added local video track");
            }
        }
        // Reads the camera from videoCapturer. With no capturer, or no camera open, both flash
        // flags are cleared.
        updateFlashState();
        // Create the local audio track.
        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        String id = ("EyeSight-Local-Audio-Track"
                + "-" + android.os.Build.MANUFACTURER
                + "-" + android.os.Build.MODEL)
                .replace(' ', '-');
        // The audio track is created whether or not a camera exists, so a device without a camera
        // still sends audio.
        localAudioTrack = peerConnectionFactory.createAudioTrack(id, audioSource);

        if (!localStream.addTrack(localAudioTrack)) {
            FileLogger.error("[GPCA]", "Failed to add local audio track");
        } else {
            FileLogger.info("[GPCA]", "Added Local Audio Track");
        }
        // Adding the local stream is what makes its tracks part of the offer or answer created
        // afterwards.
        if (peerConnection.addStream(localStream)) {
            FileLogger.info("[GPCA]", "Succesfully added local media stream to peer connection");
        } else {
            FileLogger.error("[GPCA]", "Failed to add local media stream to peer connection");
        }

        // Routing is posted to the main looper, so it runs some time after this task, not inside
        // it.
        configureAudioRouting();
        updateMediaState();
    }

    public void updateMediaState() {
        // Each flag needs its track and a connected ICE state. For example, a local audio track
        // present while ICE is CHECKING gives false.
        sendingLocalAudio.set(localAudioTrack != null && iceConnected.get());
        receivingRemoteVideo.set(remoteVideoTrack != null && iceConnected.get());
        sendingLocalVideo.set(localVideoTrack != null && iceConnected.get());

        if (localVideoTrack != null) {
            FileLogger.info("[GPCA]", "Reset Media Local Video", new HashMap<String, Object>() {{
                put("state", localVideoTrack.state().name());
                put("enabled", localVideoTrack.enabled());
                put("kind", localVideoTrack.kind());
            }});
        }

        if (snapshotsManager == null) {
            readyForSnapshot.set(false);
        } else {
            boolean inProgress = snapshotsManager.hasActiveTransfer();
            // The primary video is the remote track while localPrimary is true and the local track
            // after swapVideos swaps them. A snapshot is offered only while that video flows and
            // no transfer is active.
            boolean isReceivingRemoteVideo = localPrimary ? receivingRemoteVideo.get() : sendingLocalVideo.get();
            // Example: localPrimary true, a remote track present, ICE connected and no transfer
            // active gives true. After swapVideos, the local track's flag decides instead.
            boolean canIHasSnapshot = (inProgress || !isReceivingRemoteVideo) ? false : true;

            if (canIHasSnapshot != readyForSnapshot.get()) {
                FileLogger.info("[GPCA]", "Snapshot state changed", new HashMap<String, Object>() {
                    {
                        put("isReadyForSnapshot", Boolean.toString(canIHasSnapshot));
                        put("isPrimaryVideoStreaming", Boolean.toString(isReceivingRemoteVideo));
                    }
                });
            }

            readyForSnapshot.set(canIHasSnapshot);
        }

        FileLogger.verbose("[GPCA]", "Reset Media", new HashMap<String, Object>() {{
            put("SendingLocalAudio", Boolean.toString(sendingLocalAudio.get()));
            put("isReceivingRemoteVideo", Boolean.toString(receivingRemoteVideo.get()));
            put("isSendingLocalVideo", Boolean.toString(sendingLocalVideo.get()));
            put("isReadyToTakeSnapshot", Boolean.toString(readyForSnapshot.get()));

            if (snapshotsManager != null) {
                put("isCurrentlyTransferringASnapshot", Boolean.toString(snapshotsManager.hasActiveTransfer()));
                put("uploading snapshot", Boolean.toString(snapshotsManager.getOutgoing() != null));
                put("downloading snapshot", Boolean.toString(snapshotsManager.getIncoming() != null));
                put("isPreparingUpload", Boolean.toString(snapshotsManager.isInProgress()));
            } else {
                put("snapshots manager", "null");
            }
        }});
    }

    private void updateFlashState() {
        // Called from handler's thread, from the camera handler in setTorch, and from the camera
        // switch callbacks, so it reads the camera fresh every time.
        if (videoCapturer == null || videoCapturer.getCamera() == null) {
            flashAvailable.set(false);
            flashOn.set(false);
        } else {
            Camera.Parameters cameraParameters = videoCapturer.getCamera().getParameters();
            flashAvailable.set(isFlashSupported(videoCapturer.getCamera()));

            if (flashAvailable.get()) {
                String localFlashMode = cameraParameters.getFlashMode();
                // Only TORCH or ON count as on. A mode such as AUTO or OFF leaves flashOn false.
                flashOn.set(localFlashMode.equals(Camera.Parameters.FLASH_MODE_TORCH) || localFlashMode.equals(Camera.Parameters.FLASH_MODE_ON));
            } else {
                flashOn.set(false);
            }
        }
    }

    private void configureAudioRouting() {
        // A separate main-looper Handler, not the call's handler, so the AudioManager changes run
        // on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                AudioManager audio = (AudioManager) callService.getSystemService(Context.AUDIO_SERVICE);
                audio.setMicrophoneMute(false);

                boolean isWired = audio.isWiredHeadsetOn();
                boolean isBT = audio.isBluetoothA2dpOn();
                boolean isBTSco = audio.isBluetoothScoOn();

                // These device models get MODE_NORMAL. Every other device uses
                // MODE_IN_COMMUNICATION.
                if (DeviceModels.isR7() || DeviceModels.isT1100OrHdk()) {
                    FileLogger.info("[GPCA]", "R7 or HMT, setting to normal");
                    audio.setMode(AudioManager.MODE_NORMAL);
                } else {
                    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }

                // SCO is started when A2DP or SCO is on. The flag lets restoreAudioState stop it
                // at close.
                if (isBT || isBTSco) {
                    audio.startBluetoothSco();
                    bluetoothScoStarted = true;
                }
                // Use the speakerphone only when no headset or bluetooth device is connected.
                audio.setSpeakerphoneOn(!isWired && !isBT && !isBTSco);
            }
        });
    }

    /**
     * Returns whether device supports flash.
     *
     * @param camera The camera being used for the call
     * @return Boolean returned is true if flash is supported, false otherwise.
     */
    private static boolean isFlashSupported(final Camera camera) {
        // Returns false for a null camera, a null current flash mode, no supported modes, or a
        // list whose only mode is off. Example: [off] gives false, while [off, torch] gives true.
        if (camera == null) {
            return false;
        }

        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getFlashMode() == null) {
            return false;
        }

        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if (supportedFlashModes == null || supportedFlashModes.isEmpty() ||
                supportedFlashModes.size() == 1 &&
                        supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF)) {
            return false;
        }
        return true;
    }

    /**
     * Called only from startPeerConnection on the offering side, after the peer connection exists.
     */
    private void createDataChannel() {
        String id = ("EyeSight-Data-Channel"
                + "-" + android.os.Build.MANUFACTURER
                + "-" + android.os.Build.MODEL)
                .replace(' ', '-');

        // Default init settings are used for the channel.
        DataChannel.Init dataChannelConfiguration = new DataChannel.Init();

        dataChannel = peerConnection.createDataChannel(id, dataChannelConfiguration);
        // The manager shares dataChannelState with this class. importImage, getSnapshots and the
        // snapshot methods go through it.
        snapshotsManager = new SnapshotTransfer(callService, this, dataChannel, dataChannelState);

        FileLogger.info("[GPCA]", dataChannel == null ? "Failed to allocate" : "Successfully allocated data channel with name=" + id);
    }

    @Override
    public ObservableField<DataChannel.State> getDataChannelState() {
        return dataChannelState;
    }

    private void startStatsTimer(boolean shouldReset, int interval) {
        // When shouldReset is true, a running timer is cancelled and replaced, so periodic tasks
        // do not pile up.
        if (shouldReset && statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        try {
            if (statsTimer == null) {
                statsTimer = new Timer();
            }
            // The first run is immediate, and then one run every interval milliseconds. Scheduling
            // on a cancelled Timer throws IllegalStateException, and that exception is caught and
            // logged below.
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Each tick posts to handler, so getStats is called on the call's thread.
                    // Listeners receive the reports from onComplete.
                    WebRtcCall.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (peerConnection != null) {
                                if (!peerConnection.getStats(new StatsObserver() {
                                    @Override
                                    public void onComplete(StatsReport[] reports) {
                                        for (CallListener l : observers) {
                                            l.onStatsReport(reports);
                                        }
                                    }
                                }, null)) {

                                    FileLogger.error("[GPCA]", "getStats() returned false!");
                                }
                            }
                        }
                    });
                }
            }, 0, interval);
        } catch (Exception e) {
            FileLogger.error("[GPCA]", "Can not schedule statistics timer", e);
        }
    }

    public void setVideoRunning(final boolean videoRunnings) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Before startPeerConnection creates a source, this call only logs.
                if (videoSource == null) {
                    FileLogger.debug("[GPCA]", "videoSource is null");
                    return;
                }
                // Example: pauseVideo twice calls stop once, and resumeVideo then calls restart
                // once. The flag keeps repeated calls from reaching the source.
                if (videoRunnings) {
                    if (videoSourceStopped) {
                        FileLogger.debug("[GPCA]", "videoSource.restart()");
                        videoSource.restart();
                    }
                } else {
                    if (!videoSourceStopped) {
                        FileLogger.debug("[GPCA]", "videoSource.stop()");
                        videoSource.stop();
                    }
                }
                videoSourceStopped = !videoRunnings;
            }
        });
    }

    //This should only be called from the handler
    private void drainIceCandidates() {
        FileLogger.info("[GPCA]", "Drain Remote ICE candidate");
        // The queue is copied and then cleared, so a candidate that fails is re-queued for the
        // next drain instead of being retried in this same loop.
        Set<IceCandidate> takenCandidates = new HashSet<>(pendingIceCandidates);
        pendingIceCandidates.clear();

        for (IceCandidate candidate : takenCandidates) {
            // Needs a non-null peerConnection; onSetSuccess checks that before calling.
            if (peerConnection.addIceCandidate(candidate)) {
                FileLogger.info("[GPCA]", "Added Remote ICE candidate");
            } else {
                FileLogger.info("[GPCA]", "Failed to add Remote ICE candidate. requeue");
                pendingIceCandidates.add(candidate);
            }
        }
    }

    private void reportError(final String message) {
        // The error is logged at once on the caller's thread, but listeners are told on handler.
        FileLogger.error("[GPCA]", "Peerconnection error", new HashMap<String, Object>() {{
            put("PC Error", message);
        }});

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Listeners hear only the first error. After that factoryError makes queued tasks
                // such as description, stream and offer/answer handling return early, until
                // createPeerConnectionFactory clears it.
                if (!factoryError) {
                    for (CallListener listener : observers) {
                        listener.onMessageReceived(message);
                    }
                    factoryError = true;
                }
            }
        });
    }

    // Mangle SDP to switch the video to send only
    private static String makeVideoSendOnly(String sdp) {
        // Splitting on "\n" leaves each line's trailing "\r" in place, which is why the
        // replacement line below ends in "\r".
        String[] lines = sdp.split("\n");
        int mLineIndex = -1;
        int aLineIndex = -1;
        for (int i = 0; i < lines.length; i++) {
            // Only the first video media section is examined.
            if (lines[i].startsWith("m=video ")) {
                mLineIndex = i;
                break;
            }
        }
        if (mLineIndex == -1) {
            FileLogger.debug("[GPCA]", "onlySendVideo(), no m=video line, can't change to send only");
            return sdp;
        }
        // The search stops at the next m= line, so only attributes that belong to the video
        // section can be changed.
        for (int i = mLineIndex + 1; i < lines.length; i++) {
            if (lines[i].startsWith("a=sendrecv")) {
                aLineIndex = i;
                break;
            }
            if (lines[i].startsWith("m=")) {
                break;
            }
        }
        if (aLineIndex == -1 || aLineIndex == lines.length) {
            FileLogger.debug("[GPCA]", "onlySendVideo(), Couldn't find a=sendrecv for video");
            return sdp;
        }

        // For video, send-only
        lines[aLineIndex] = "a=sendonly\r";

        // Rebuild the sdp with a line-separator
        StringBuilder newSdpBuilder = new StringBuilder();
        // Every line gets "\n" back; with the kept "\r" this restores CRLF endings.
        for (String line : lines) {
            newSdpBuilder.append(line).append("\n");
        }

        return newSdpBuilder.toString();
    }

    // Codec preference is not applied; the SDP is returned unchanged.
    private static String preferCodec(String sdp, String preferAudioCodec, boolean isAudioCodec) {
        return sdp;
    }

    // Set |bitrate| in SDP line that is matched with |codec| field.
    private static String setBitrateInSdp(String codec, boolean isVideoCodec, String sdp, int bitrate) {
        // Splitting on CRLF strips the line endings. The rebuild below adds them back, including
        // after the last line.
        String[] lines = sdp.split("\r\n");
        int rtpmapLineIndex = -1;
        String payloadType = null;
        // Example: "a=rtpmap:100 VP8/90000" matches, with payload type 100. The codec name is
        // matched case-sensitively, and only the first matching rtpmap line is used.
        Pattern codecPattern = Pattern.compile("^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$");

        // Find codec description in SDP.
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                payloadType = codecMatcher.group(1);
                rtpmapLineIndex = i;
                break;
            }
        }

        if (payloadType == null) {
            FileLogger.warning("[GPCA]", "No rtpmap for " + codec + " codec");
            return sdp;
        }

        FileLogger.debug("[GPCA]", "Found " + codec + " rtpmap " + payloadType + " at " + lines[rtpmapLineIndex]);

        // Check if a=fmtp string already exist in remote SDP for this codec and
        // update it with new bitrate parameter.
        Pattern fmtpCodecPattern = Pattern.compile("^a=fmtp:" + payloadType + " \\w+=\\d+.*[\r]?$");
        boolean found = false;
        for (int j = 0; j < lines.length; j++) {
            Matcher fmtpCodec = fmtpCodecPattern.matcher(lines[j]);
            if (fmtpCodec.matches()) {
                FileLogger.debug("[GPCA]", "Found " + codec + " " + lines[j]);
                if (isVideoCodec) {
                    lines[j] = lines[j] + "; " + "x-google-start-bitrate=" + bitrate;
                } else {
                    // The audio value is multiplied by 1000, so a configured 32 becomes 32000. The
                    // video value is written unchanged.
                    lines[j] = lines[j] + "; " + "maxaveragebitrate=" + bitrate * 1000;
                }
                FileLogger.debug("[GPCA]", "Update remote SDP line: " + lines[j]);
                found = true;
                break;
            }
        }

        // Rebuild the sdp with a line-separator
        StringBuilder newSdpBuilder = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            newSdpBuilder.append(lines[i]).append("\r\n");
            // Append new a=fmtp line if no such line exist for a codec.
            if (!found && i == rtpmapLineIndex) {
                String bitrateSet;
                if (isVideoCodec) {
                    bitrateSet = "a=fmtp:" + payloadType + " " + "x-google-start-bitrate=" + bitrate;
                } else {
                    bitrateSet = "a=fmtp:" + payloadType + " " + "maxaveragebitrate=" + bitrate * 1000;
                }
                FileLogger.debug("[GPCA]", "Add remote SDP line: " + bitrateSet);
                newSdpBuilder.append(bitrateSet).append("\r\n");
            }

        }

        return newSdpBuilder.toString();
    }

    @Override
    public void switchCamera(final VideoCapturerAndroid.CameraSwitchHandler switchHandler) {
        if (!handler.post(new Runnable() {
            @Override
            public void run() {

                // Needs at least two cameras, as counted when the constraints were built, and an
                // open capturer.
                if (cameraCount >= 2 && videoCapturer != null) {
                    FileLogger.info("[GPCA]", "Switching camera");

                    videoCapturer.switchCamera(new VideoCapturerAndroid.CameraSwitchHandler() {
                        @Override
                        public void onCameraSwitchDone(boolean b) {
                            // Flash state is refreshed whether the switch succeeded or failed,
                            // since the camera now in use may have different flash support.
                            switchHandler.onCameraSwitchDone(b);
                            updateFlashState();
                        }

                        @Override
                        public void onCameraSwitchError(String s) {
                            switchHandler.onCameraSwitchError(s);
                            updateFlashState();
                        }
                    });
                } else {
                    FileLogger.error("[GPCA]", "Failed to switch camera.", new HashMap<String, Object>() {
                        {
                            put("numOfCameras", cameraCount);
                        }
                    });
                }
            }
        })) {
            FileLogger.error("[GPCA]", "Failed to post switch camera");
        }
    }

    /**
     * Method to check whether flash is on
     */
    @Override
    public ObservableBoolean getFlashOn() {
        return this.flashOn;
    }

    /**
     * Method to get whether flash is available
     */
    @Override
    public ObservableBoolean getFlashAvailable() {
        return this.flashAvailable;
    }

    /**
     * Turns the camera torch on or off.
     */
    @Override
    public void setTorch(final boolean torchOn) {
        // Runs on the capturer's camera thread, where the Camera object is used. videoCapturer
        // must be non-null when this is called.
        videoCapturer.getCameraHandler().post(new Runnable() {
            @Override
            public void run() {
                Camera camera = WebRtcCall.this.videoCapturer.getCamera();

                Camera.Parameters cameraParams = camera.getParameters();
                cameraParams.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParams);
                // Reads back the parameters after setting them, so flashOn reflects the mode the
                // camera now reports.
                updateFlashState();
            }
        });
    }

    /**
     * Method to tell if a local video track was sent
     */
    @Override
    public ObservableBoolean getSendingLocalVideo() {
        return sendingLocalVideo;
    }

    @Override
    public ObservableBoolean getReadyForSnapshot() {
        return readyForSnapshot;
    }

    @Override
    public ObservableBoolean getSendingLocalAudio() {
        return sendingLocalAudio;
    }

    /**
     * PeerConnection Observer
     */

    /**
     * Forwards a discovered local ICE candidate to the listeners
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        // The library calls this on its own thread. Posting means listeners always hear about
        // candidates on handler's thread, in the order they were found.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CallListener listener : observers) {
                    listener.onIceCandidate(candidate);
                }
            }
        });
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
        FileLogger.debug("[GPCA]", "SignalingState: " + newState);
    }

    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
        FileLogger.info("[GPCA]", "ICE Connection State = " + newState.name());

        // Both fields are set right away on the library's thread, so getters show the new state
        // before the posted task runs.
        iceConnectionState.set(newState);
        iceConnected.set(newState.equals(PeerConnection.IceConnectionState.CONNECTED) || newState.equals(PeerConnection.IceConnectionState.COMPLETED));

        handler.post(new Runnable() {
            @Override
            public void run() {
                updateMediaState();

                // Only CONNECTED runs this branch. COMPLETED refreshes the media state but does
                // not notify listeners or start stats.
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    updateFlashState();

                    if (disconnectTimer != null) {
                        disconnectTimer.cancel();
                        disconnectTimer = null;
                    }

                    // Stamped on each CONNECTED, so a reconnect restarts the count.
                    connectedSinceMillis = System.currentTimeMillis();

                    for (CallListener listener : observers) {
                        listener.onCallConnected();
                    }

                    // A one-second stats period. Passing true replaces any running timer, so a
                    // reconnect after DISCONNECTED does not add a second stats task.
                    startStatsTimer(true, 1000);

                    // Withdraw the user's own call request from the client's teams (ABORT "ALERT")
                    AbstractEyeSightApplication application = (AbstractEyeSightApplication) callService.getApplicationContext();
                    HashMap<String, List<String>> channels = new HashMap<>();
                    List<String> teamIds = new ArrayList<>();
                    // The self client's team ids become the teamIds list of an ABORT sent over the
                    // websocket with the value "ALERT".
                    Client c = application.getApiService().getLiveClient().getSelfClient().get();
                    try {
                        // A failure while reading team ids is ignored, and the ABORT is then
                        // sent with an empty teamIds list.
                        teamIds.addAll(c.teamIds());
                    } catch (Exception e) {
                        //do nothing
                    }
                    channels.put("teamIds", teamIds);

                    application.getApiService().getWebSocketClient().sendAbort(channels, "ALERT");

                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    // Listeners hear onCallEnded right away, even though the call may still
                    // recover within the 15-second check.
                    for (CallListener listener : observers) {
                        listener.onCallEnded();
                    }

                    // Created once and reused by later DISCONNECTED reports until a CONNECTED
                    // report or close drops it.
                    if (disconnectTimer == null) {
                        disconnectTimer = new Timer("Call Disconnected, Check in 15 seconds if we are connected.");
                    }

                    // Each DISCONNECTED report schedules another 15 s check on the same timer. A
                    // CONNECTED report or close cancels the timer and drops it, so those
                    // pending checks never run.
                    disconnectTimer.schedule(new DisconnectTimerTask(), 15000);
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    // ICE failure goes through reportError, which notifies listeners once and
                    // stops queued SDP and stream work.
                    reportError("ICE connection failed.");
                }
            }
        });
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        FileLogger.info("[GPCA]", "IceGatheringState: " + newState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        FileLogger.info("[GPCA]", "IceConnectionReceiving changed to " + receiving);
    }

    @Override
    public void onAddStream(final MediaStream stream) {
        FileLogger.info("[GPCA]", "On Add Stream: " + stream.label());

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Streams that arrive after close or after an error are ignored.
                if (peerConnection == null || factoryError) {
                    return;
                }
                // Only a stream with exactly one video track is used. Its stream is kept for
                // swapVideos.
                if (stream.videoTracks.size() == 1) {
                    // The track is enabled or disabled to match localVideoEnabled. The media state
                    // is refreshed only when a renderer was attached.
                    remoteVideoTrack = stream.videoTracks.get(0);
                    remoteVideoTrack.setEnabled(localVideoEnabled);
                    if (remoteCallbacks != null) {
                        remoteRenderer = new VideoRenderer(remoteCallbacks);
                        remoteVideoTrack.addRenderer(remoteRenderer);

                        updateMediaState();
                    }
                    remoteStream = stream;
                }
            }
        });
    }

    @Override
    public PeerConnection.SignalingState getSignalingState() {
        // Without a connection this reports CLOSED rather than throwing.
        return peerConnection == null ? PeerConnection.SignalingState.CLOSED : peerConnection.signalingState();
    }

    @Override
    public PeerConnection.IceGatheringState getIceGatheringState() {
        // Without a connection this reports NEW.
        return peerConnection == null ? PeerConnection.IceGatheringState.NEW : peerConnection.iceGatheringState();
    }

    /**
     * Swaps the local and remote renderers, switching which video is primary
     */
    @Override
    public void swapVideos() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each track keeps its own stream and is re-attached to the other view. The
                // callbacks are then swapped, so attachRenderers later re-attaches tracks to the
                // swapped views.
                if (localStream != null && localStream.videoTracks != null && localStream.videoTracks.size() > 0) {
                    // The old renderer is removed before the new one is added, so each track draws
                    // to only one view at a time.
                    localStream.videoTracks.get(0).removeRenderer(localRenderer);
                    localRenderer = new VideoRenderer(remoteCallbacks);
                    localStream.videoTracks.get(0).addRenderer(localRenderer);
                }

                if (remoteStream != null && remoteStream.videoTracks != null && remoteStream.videoTracks.size() > 0) {
                    remoteStream.videoTracks.get(0).removeRenderer(remoteRenderer);
                    remoteRenderer = new VideoRenderer(localCallbacks);
                    remoteStream.videoTracks.get(0).addRenderer(remoteRenderer);
                }

                VideoRenderer.Callbacks tmp = localCallbacks;
                localCallbacks = remoteCallbacks;
                remoteCallbacks = tmp;

                localPrimary = !localPrimary;

                updateMediaState();
            }
        });
    }

    /**
     * Requests a snapshot of the primary video, from the remote side or locally
     */
    @Override
    public void takeSnapshot() {

        // Does nothing when there is no manager or when a transfer is already running.
        if (snapshotsManager != null && !snapshotsManager.hasActiveTransfer()) {
            // A remote snapshot is requested over the websocket, using this call's session id,
            // only on unknown devices while the remote video is primary. Otherwise the local
            // camera takes the picture.
            if (!DeviceModels.isKnownDevice() && isLocalPrimary()) {
                FileLogger.info("[GPCA]", "Local user Requested Remote Snapshot");
                AbstractEyeSightApplication application = (AbstractEyeSightApplication) callService.getApplicationContext();
                String sessionId = application.getCallService().getSessionId();
                Map<String, List<String>> params = new HashMap<>();
                params.put("sessionIds", new ArrayList<String>() {{
                    add(sessionId);
                }});
                application.getApiService().getWebSocketClient().sendSnapshot(params);
                for (CallEventListener l : callService.getCallListeners()) {
                    l.onCallEvent(CallService.CallEvent.TAKING_REMOTE_SNAPSHOT, 0);
                }
            } else {
                FileLogger.info("[GPCA]", "Local user Requested Local Snapshot");
                requestLocalSnapshot(true);
                for (CallEventListener l : callService.getCallListeners()) {
                    l.onCallEvent(CallService.CallEvent.TAKING_LOCAL_SNAPSHOT, 0);
                }
            }
        }

    }

    public void requestLocalSnapshot(final boolean isOwnSnapshot) {
        // The same guard as takeSnapshot, repeated because takeSnapshotForRemote calls this method
        // directly.
        if (snapshotsManager == null || snapshotsManager.hasActiveTransfer()) {
            FileLogger.warning("[GPCA]", "Failed to request snapshot because snapshots manager isn't ready or there is a snapshot in flight");
            return;
        }

        // Needs videoCapturer to be non-null; the capture runs on the camera's handler thread.
        final Handler cameraHandler = videoCapturer.getCameraHandler();

        if (cameraHandler == null || !cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posting a second time from the camera thread places the capture behind any
                // camera work that was queued while the outer task waited.
                cameraHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (snapshotsManager.takeSnapshot(isOwnSnapshot)) {
                            FileLogger.info("[GPCA]", "Successfully requested for local snapshot");
                        } else {
                            FileLogger.error("[GPCA]", "Failed to request snapshot");
                        }
                    }
                });
            }
        })) {
            FileLogger.error("[GPCA]", "Failed to request local snapshot on camera handler thread");
        }
    }

    @Override
    public void attachRenderers() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A renderer is built only where none exists and a view is attached, so repeated
                // calls do not stack renderers on a track.
                if (localVideoTrack != null && localRenderer == null && localCallbacks != null) {
                    localRenderer = new VideoRenderer(localCallbacks);
                    localVideoTrack.addRenderer(localRenderer);
                }
                if (remoteVideoTrack != null && remoteRenderer == null && remoteCallbacks != null) {
                    remoteRenderer = new VideoRenderer(remoteCallbacks);
                    remoteVideoTrack.addRenderer(remoteRenderer);
                }
            }
        });
    }

    @Override
    public void releaseRenderers() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The renderers are disposed and cleared, so attachRenderers builds new ones.
                if (localVideoTrack != null && localRenderer != null) {
                    // Each renderer is removed from its track before it is disposed, and then
                    // nulled so attachRenderers can build a new one.
                    localVideoTrack.removeRenderer(localRenderer);
                    localRenderer.dispose();
                    localRenderer = null;
                }
                if (remoteVideoTrack != null && remoteRenderer != null) {
                    remoteVideoTrack.removeRenderer(remoteRenderer);
                    remoteRenderer.dispose();
                    remoteRenderer = null;
                }
            }
        });
    }

    @Override
    public void takeSnapshotForRemote() {
        FileLogger.info("[GPCA]", "Remote user requested local snapshot");
        // The false flag marks the picture as taken for the remote side, not for the local user.
        requestLocalSnapshot(false);
    }

    @Override
    public void importImage(Intent data) {
        // Needs snapshotsManager, which exists only after createDataChannel or onDataChannel has
        // run.
        this.snapshotsManager.importImage(data, callService);
    }

    @Override
    public ObservableArrayList<Snapshot> getSnapshots() {
        return this.snapshotsManager.getSnapshots();
    }

    /**
     * Method used to check if we have audio track
     */
    public boolean hasAudioTrack() {
        return localAudioTrack != null;
    }

    @Override
    public boolean isLocalPrimary() {
        return localPrimary;
    }

    /**
     * Method to get camera
     */
    @Override
    public Camera getCamera() {
        // Needs an open capturer. getCameraInfo below has the same requirement.
        return videoCapturer.getCamera();
    }

    public Camera.CameraInfo getCameraInfo() {
        return videoCapturer.getCameraInfo();
    }

    /**
     * Sets the camera zoom; 0 means no zoom and 100 the maximum zoom, capped at 4x
     */
    @Override
    public void setZoom(final int zoomPercentage) {
        // When DeviceModels.isGlass2() is true, this call does nothing.
        if (!DeviceModels.isGlass2()) {
            final Camera camera = videoCapturer.getCamera();
            videoCapturer.getCameraHandler().post(new Runnable() {
                @Override
                public void run() {

                    // Ratios are in hundredths, and the target is maxZoom/100 raised to
                    // percent/100, times 100. With the maximum capped at 400: 0% gives 100 (1x),
                    // 50% gives 200 (2x) and 100% gives 400 (4x).
                    int rangeMax = getZoomRange(camera).getMaxZoom();
                    int maxZoom = rangeMax <= 400 ? rangeMax : 400;
                    int zoomValue = (int) (Math.pow((double) maxZoom / 100, (double) zoomPercentage / 100) * 100);
                    Camera.Parameters params = camera.getParameters();
                    if (params.isZoomSupported()) {
                        List<Integer> zoomRatios = params.getZoomRatios();
                        int match = 0;
                        int diff = Integer.MAX_VALUE;
                        // Scans every ratio index, up to and including getMaxZoom, for the one
                        // nearest the target. On a tie the lower index wins, because the
                        // comparison is strict.
                        for (int i = 0; i <= params.getMaxZoom(); i++) {
                            if (Math.abs(zoomRatios.get(i) - zoomValue) < diff) {
                                diff = Math.abs(zoomRatios.get(i) - zoomValue);
                                match = i;
                            }
                        }
                        applyZoom(camera, match);
                        FileLogger.debug("[GPCA]", "set camera zoom to " + zoomRatios.get(match) + " target zoom is " + zoomValue);
                    }
                }
            });
        }
    }

    private void applyZoom(Camera camera, int zoomIndex) {
        Camera.Parameters params = camera.getParameters();
        params.setZoom(zoomIndex);
        camera.setParameters(params);
    }

    private ZoomRange getZoomRange(Camera camera) {
        Camera.Parameters params = camera.getParameters();
        // Without zoom support the range is 100 to 100, which is 1x only.
        int minZoom = 100;
        int maxZoom = 100;
        if (params.isZoomSupported()) {
            // The last ratio, at index getMaxZoom, is the largest; index 0 is the smallest.
            maxZoom = params.getZoomRatios().get(params.getMaxZoom());
            minZoom = params.getZoomRatios().get(0);
        }
        return new ZoomRange(minZoom, maxZoom);
    }

    @Override
    public ObservableField<PeerConnection.IceConnectionState> getIceConnectionState() {
        return iceConnectionState;
    }

    @Override
    public void onRemoveStream(final MediaStream stream) {
        FileLogger.info("[GPCA]", "On Remove Stream: " + stream.label());

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The remote track is cleared whatever stream was removed. remoteStream and
                // remoteRenderer are left as they were.
                remoteVideoTrack = null;

                updateMediaState();
            }
        });
    }

    @Override
    public void onDataChannel(DataChannel channel) {
        FileLogger.info("[GPCA]", "On Data Channel");
        // Runs on the library's thread, not handler. It replaces any earlier manager, which is
        // what importImage and getSnapshots rely on.
        this.dataChannel = channel;
        this.snapshotsManager = new SnapshotTransfer(callService, this, channel, dataChannelState);
        updateMediaState();
    }

    @Override
    public void onRenegotiationNeeded() {
        FileLogger.info("[GPCA]", "Renogotiation needed");
    }

    public boolean isAudioEnabled() {
        // Reports enabled when there is no audio track, so toggleAudio and the UI treat a missing
        // track as unmuted.
        return hasAudioTrack() == false || localAudioTrack.enabled();
    }

    public void resumeVideo() {
        setVideoRunning(true);
    }

    public void pauseVideo() {
        setVideoRunning(false);
    }

    /**
     * Function to allow local enable/disable of audio stream
     */
    @Override
    public boolean toggleAudio() {
        if (localAudioTrack != null) {
            // Example: the track is enabled, so it is set to false. The re-read then gives false,
            // the muted flag becomes true, and false is returned.
            boolean enabled = !isAudioEnabled();

            if (localAudioTrack.setEnabled(enabled)) {
                FileLogger.info("[GPCA]", "Changing audio enabled state to: " + enabled);
            } else {
                FileLogger.error("[GPCA]", "Failed to change audio state to: " + enabled);
            }

            enabled = isAudioEnabled();
            audioEnabled.set(!enabled);

            return enabled;
        }

        // Without an audio track, nothing changes and true is returned.
        return true;
    }

    /**
     * Method to return mic mute observor
     */
    @Override
    public ObservableBoolean isMicrophoneMuted() {
        return audioEnabled;
    }

    @Override
    public ObservableBoolean getIceConnected() {
        return iceConnected;
    }

    /**
     * ICE SDP Observer
     */
    @Override
    public void onCreateSuccess(final SessionDescription origSdp) {
        FileLogger.info("[GPCA]", "Successfully created original sdp observer. " + origSdp.type.canonicalForm() + ":" + origSdp.description);

        String sdpDescription = origSdp.description;

        // The preference defaults to true on unknown devices. When it is false, the video section
        // of the local SDP becomes send-only.
        boolean isReceiveSet = PreferenceManager.getDefaultSharedPreferences(callService).getBoolean("receive_video", !DeviceModels.isKnownDevice());

        if (!isReceiveSet) {
            sdpDescription = makeVideoSendOnly(sdpDescription);
        }

        final SessionDescription sdp = new SessionDescription(origSdp.type, sdpDescription);
        localDescription = sdp;

        // An answer is sent over the websocket to this call's session right away, on the library's
        // thread, before setLocalDescription has even been posted.
        if (origSdp.type.canonicalForm().equals("answer")) {
            List<String> recipients = new ArrayList<String>();
            recipients.add(callService.getSessionId());
            Map<String, List<String>> recipientMap = new HashMap<String, List<String>>();
            recipientMap.put("sessionIds", recipients);
            callService.getApiService().getWebSocketClient().sendCallAnswer(recipientMap, sdp);
        }

        // The local description is set on handler, and its result comes back through onSetSuccess
        // or onSetFailure.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || factoryError) {
                    return;
                }

                FileLogger.info("[GPCA]", "Set local SDP from " + sdp.type);
                peerConnection.setLocalDescription(WebRtcCall.this, sdp);
            }
        });
    }

    /**
     * SDP Observer
     */
    @Override
    public void onSetSuccess() {
        FileLogger.info("[GPCA]", "On SDP Set Success");

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Queued candidates are drained before the error check, so they are still applied
                // to a live connection after an error has been reported.
                if (peerConnection != null && peerConnection.getLocalDescription() != null) {
                    drainIceCandidates();
                }

                if (peerConnection == null || factoryError) {
                    return;
                }

                // isInitiator is set by createOffer (offer) or createAnswer (answer). It decides
                // whether this success belongs to the local or the remote description step.
                if (isInitiator) {
                    // For offering peer connection we first create offer and set
                    // local SDP, then after receiving answer set remote SDP.
                    if (peerConnection.getRemoteDescription() == null) {
                        // We've just set our local SDP so time to send it.
                        FileLogger.info("[GPCA]", "Local SDP set succesfully - initiator");

                        for (CallListener l : observers) {
                            l.onLocalDescription(localDescription);
                        }
                    } else {
                        // We've just set the remote answer.
                        FileLogger.info("[GPCA]", "Remote SDP set succesfully");
                    }
                } else {
                    // For answering peer connection we set remote SDP and then
                    // create answer and set local SDP.
                    if (peerConnection.getLocalDescription() != null) {
                        // We've just set our local SDP so hand it to the listeners.
                        FileLogger.info("[GPCA]", "Local SDP set succesfully");

                        for (CallListener l : observers) {
                            // On the answering side, the local answer is what listeners receive
                            // here, through onRemoteDescription.
                            l.onRemoteDescription(localDescription);
                        }

                    } else {
                        // We've just set remote SDP - do nothing for now.
                        FileLogger.debug("[GPCA]", "Remote SDP set succesfully");
                    }
                }
            }
        });
    }

    @Override
    public void onCreateFailure(String error) {
        FileLogger.error("[GPCA]", "Create failure " + error);

        // Both SDP failure kinds go through reportError, so only the first error reaches
        // listeners.
        reportError("createSDP error: " + error);
    }

    @Override
    public void onSetFailure(String error) {
        FileLogger.error("[GPCA]", "On Set Failure: " + error);

        reportError("setSDP error: " + error);
    }

    private class DisconnectTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread, not on handler, and reads the observable ICE state
            // directly.
            FileLogger.info("[GPCA]", "Disconnect Timer fired. Current State = " + iceConnectionState.get().name());

            PeerConnection.IceConnectionState state = iceConnectionState.get();

            boolean shouldShutdown = true;

            if (state.equals(PeerConnection.IceConnectionState.CONNECTED) ||
                    state.equals(PeerConnection.IceConnectionState.COMPLETED)) {
                shouldShutdown = false;
            }

            // Example: still DISCONNECTED after 15 s shuts the service down and reports
            // CALL_DROPPED. CONNECTED, COMPLETED or CLOSED do nothing.
            if (!state.equals(PeerConnection.IceConnectionState.CLOSED) && shouldShutdown) {
                callService.shutdown();

                for (CallEventListener listener : callService.getCallListeners()) {
                    // Each listener's event is posted separately to the main looper, after the
                    // shutdown has been started.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCallEvent(CallService.CallEvent.CALL_DROPPED, 0);
                        }
                    });
                }
            }
        }
    }
}
