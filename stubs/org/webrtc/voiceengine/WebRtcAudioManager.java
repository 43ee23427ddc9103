// Stand-in for the WebRTC library (org.webrtc.voiceengine): audio settings; no audio is played.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    /**
     * Ignores enable here.
     */
    public static void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
    }
}
