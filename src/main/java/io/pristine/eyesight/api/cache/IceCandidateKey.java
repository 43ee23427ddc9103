/*
 * An IceCandidate whose hash code comes from its mid, SDP text and m-line index joined into one
 * string.
 */
package io.pristine.eyesight.api.cache;

import org.webrtc.IceCandidate;

public class IceCandidateKey extends IceCandidate {
    public IceCandidateKey(String sdpMid, int sdpMLineIndex, String sdp) {
        super(sdpMid, sdpMLineIndex, sdp);
    }

    @Override
    public int hashCode() {
        return new StringBuilder(sdpMid).append(sdp).append(sdpMLineIndex).toString().hashCode();
    }
}
