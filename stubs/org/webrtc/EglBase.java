// Stand-in for the WebRTC library (org.webrtc): the EGL context type renderers share; no GL here.
package org.webrtc;

public class EglBase {
    public interface Context {
    }
}
