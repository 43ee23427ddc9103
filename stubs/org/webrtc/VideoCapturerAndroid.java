// Stand-in for the WebRTC library (org.webrtc): holds an opened android.hardware.Camera on its own
// camera thread; no frames are captured from it.
package org.webrtc;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;

public class VideoCapturerAndroid {
    public interface CameraEventsHandler {
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String error);
    }

    private final Handler cameraHandler;
    private final Camera.CameraInfo info = new Camera.CameraInfo();
    private volatile Camera camera;
    private int id;

    /** name is one of CameraEnumerationAndroid's device names; null if that camera cannot be opened. */
    public static VideoCapturerAndroid create(String name, CameraEventsHandler events, EglBase.Context context) {
        try {
            // Takes the token after the first space or comma, so a name such as "Camera 1, Facing
            // front" opens camera 1 at once on the calling thread; WebRTC opens the camera only
            // when capture starts.
            return new VideoCapturerAndroid(Integer.parseInt(name.split("[ ,]")[1]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private VideoCapturerAndroid(int id) {
        open(id);
        HandlerThread thread = new HandlerThread("CameraThread");
        thread.start();
        cameraHandler = new Handler(thread.getLooper());
    }

    private void open(int id) {
        this.id = id;
        camera = Camera.open(id);
        Camera.getCameraInfo(id, info);
    }

    /** Opens the camera again (true) or releases it (false), on the camera thread. */
    void run(final boolean on) {
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                if (on && camera == null) {
                    open(id);
                } else if (!on && camera != null) {
                    camera.release();
                    camera = null;
                }
            }
        });
    }

    void dispose() {
        run(false);
        cameraHandler.getLooper().quitSafely();
    }

    public Camera getCamera() {
        return camera;
    }

    public Camera.CameraInfo getCameraInfo() {
        return info;
    }

    public Handler getCameraHandler() {
        return cameraHandler;
    }

    public void switchCamera(final CameraSwitchHandler switchHandler) {
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                int count = Camera.getNumberOfCameras();
                if (count < 2 || camera == null) {
                    switchHandler.onCameraSwitchError("No camera to switch to");
                    return;
                }
                try {
                    camera.release();
                    camera = null;
                    open((id + 1) % count);
                    switchHandler.onCameraSwitchDone(CameraEnumerationAndroid.isFront(info));
                } catch (RuntimeException e) {
                    switchHandler.onCameraSwitchError(String.valueOf(e.getMessage()));
                }
            }
        });
    }
}
