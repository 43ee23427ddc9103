// Stand-in for the WebRTC library (org.webrtc): the stand-in encodes no video, so it has no
// hardware encoder.
package org.webrtc;

public class MediaCodecVideoEncoder {
    public static boolean isVp8HwSupported() {
        return false;
    }
}
