// Stand-in for the WebRTC library (org.webrtc): names the device's cameras as
// android.hardware.Camera reports them.
package org.webrtc;

import android.hardware.Camera;

/**
 * Names cameras via android.hardware.Camera; a getCameraInfo failure propagates here, whereas
 * WebRTC's getDeviceName returns null.
 */
public class CameraEnumerationAndroid {
    public static int getDeviceCount() {
        return Camera.getNumberOfCameras();
    }

    public static String getDeviceName(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return "Camera " + index + ", Facing " + (isFront(info) ? "front" : "back") + ", Orientation " + info.orientation;
    }

    public static String getNameOfFrontFacingDevice() {
        for (int i = 0; i < getDeviceCount(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (isFront(info)) {
                return getDeviceName(i);
            }
        }
        return null;
    }

    static boolean isFront(Camera.CameraInfo info) {
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
}
