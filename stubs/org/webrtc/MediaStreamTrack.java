// Stand-in for the WebRTC library (org.webrtc): the base of audio and video tracks.
package org.webrtc;

public class MediaStreamTrack {
    public enum State { LIVE }

    final String id;
    private final String kind;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /**
     * Always LIVE; the library's tracks also report ENDED.
     */
    public State state() {
        return State.LIVE;
    }
}
