// Stand-in for the WebRTC library (org.webrtc): a local or remote audio track; no audio flows.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
