// Stand-in for the WebRTC library (org.webrtc): an audio source; no audio is captured.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
