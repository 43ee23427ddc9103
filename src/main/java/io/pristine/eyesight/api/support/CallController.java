/*
 * Declares the operations and observable state of one WebRTC video call: peer connection setup,
 * SDP and ICE signaling, camera and torch control, video renderers, audio and video toggles, and
 * snapshots. Events go out through CallListener. Local descriptions and ICE candidates reach the
 * listener, and the remote side's counterparts come back through setRemoteDescription and
 * addIceCandidate. The Observable getters expose call state, such as ICE connection, data channel
 * state, flash and mute, in a form that Android data binding layouts can observe.
 */
package io.pristine.eyesight.api.support;

import android.app.Activity;
import android.content.Intent;
import android.databinding.ObservableArrayList;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.hardware.Camera;

import io.pristine.eyesight.api.connection.PeerConnectionParams;
import io.pristine.eyesight.api.model.Snapshot;

import java.util.List;

import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturerAndroid;

public interface CallController {

    ObservableBoolean isMicrophoneMuted();

    void setZoom(int zoomPercentage);

    /**
     * Receives call lifecycle events and the signaling data produced locally that has to be sent
     * to the other peer. Listeners are added and removed with setCallListener and
     * removeCallListener.
     */
    interface CallListener {
        void onCallConnected();

        void onMessageReceived(String message);

        void onIceCandidate(IceCandidate candidate);

        void onLocalDescription(SessionDescription description);

        void onStatsReport(StatsReport[] statsReports);

        void onCallEnded();

        void onRemoteDescription(SessionDescription description);

        void onCallFailed();
    }

    /**
     * Receives everything the call needs up front: EGL contexts and renderers for local and remote
     * video, the ICE servers, a camera event handler and whether video starts enabled.
     */
    void initializeCall(Activity activity, EglBase.Context localContext, EglBase.Context remoteContext, SurfaceViewRenderer localRenderer, SurfaceViewRenderer remoteRenderer, List<PeerConnection.IceServer> iceServers, VideoCapturerAndroid.CameraEventsHandler cameraEventsHandler, boolean videoToggled);

    void importImage(Intent intent);

    void setCallListener(CallListener callListener);

    /**
     * Overload of the parameterless createPeerConnectionFactory below that takes explicit
     * connection parameters.
     */
    void createPeerConnectionFactory(PeerConnectionParams peerConnectionParams);

    void addIceCandidate(IceCandidate iceCandidate);

    void setRemoteDescription(org.webrtc.SessionDescription sessionDescription);

    void switchCamera(VideoCapturerAndroid.CameraSwitchHandler cameraSwitchHandler);

    void setTorch(boolean torchOn);

    ObservableBoolean getIceConnected();

    void removeCallListener(CallListener callListener);

    void prepareConstraints();

    void createPeerConnectionFactory();

    ObservableField<DataChannel.State> getDataChannelState();

    boolean toggleAudio();

    void attachRenderers();

    void releaseRenderers();

    void swapVideos();

    void takeSnapshot();

    void takeSnapshotForRemote();

    ObservableArrayList<Snapshot> getSnapshots();

    boolean isLocalPrimary();

    Camera getCamera();

    void createOffer();

    void createAnswer();

    void close();

    ObservableBoolean getFlashAvailable();

    ObservableBoolean getSendingLocalAudio();

    ObservableBoolean getSendingLocalVideo();

    ObservableBoolean getReadyForSnapshot();

    ObservableBoolean getFlashOn();

    ObservableField<PeerConnection.IceConnectionState> getIceConnectionState();

    PeerConnection.IceGatheringState getIceGatheringState();

    PeerConnection.SignalingState getSignalingState();
}
