// Stand-in for the WebRTC library (org.webrtc): a renderer that hands frames to its callbacks;
// no frames flow here.
package org.webrtc;

public class VideoRenderer {
    public interface Callbacks {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Frees nothing, unlike WebRTC's.
     */
    public void dispose() {
    }
}
