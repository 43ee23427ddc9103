// Stand-in for the WebRTC library (org.webrtc): a video source over a capturer; stopping it frees
// the camera and restarting it opens the camera again.
package org.webrtc;

public class VideoSource {
    private final VideoCapturerAndroid capturer;

    VideoSource(VideoCapturerAndroid capturer) {
        this.capturer = capturer;
    }

    public void stop() {
        capturer.run(false);
    }

    public void restart() {
        capturer.run(true);
    }

    public void dispose() {
        capturer.dispose();
    }
}
