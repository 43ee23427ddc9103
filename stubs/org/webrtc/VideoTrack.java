// Stand-in for the WebRTC library (org.webrtc): a local or remote video track; no frames flow,
// so renderers are taken and given back without being drawn to.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) {
        super(id, "video");
    }

    public void addRenderer(VideoRenderer renderer) {
    }

    public void removeRenderer(VideoRenderer renderer) {
    }
}
