// Stand-in for the WebRTC library (org.webrtc): answer to PeerConnection.getStats.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
