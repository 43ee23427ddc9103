/*
 * Commits prepared camera parameters and chooses extra steps by the default display's current
 * rotation. Only at rotation 0 does it also set the picture rotation to the camera's mounted
 * orientation, once through setRotation and once through the raw "rotation" key. Each of those
 * changes is committed and re-read. At the other rotations param is committed unchanged.
 */
package io.pristine.eyesight.api.device;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import io.pristine.eyesight.api.logging.FileLogger;

public class CameraDisplayRotation {
    public static void applyDisplayRotation(Camera camera, Camera.Parameters param,Context context,Camera.CameraInfo info) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display.getRotation() == Surface.ROTATION_0)
        {
            FileLogger.info("[CAUT]", "Display Rotation = 0");
            // Each setParameters is followed by getParameters, so the next change starts from what
            // the camera accepted. Reassigning param changes only the local reference; the
            // caller's object is not replaced.
            camera.setParameters(param);
            param = camera.getParameters();
            param.setRotation(info.orientation);
            camera.setParameters(param);
            param = camera.getParameters();
            param.set("rotation",info.orientation);
            camera.setParameters(param);
            param = camera.getParameters();
        }
        if (display.getRotation() == Surface.ROTATION_90)
        {
            FileLogger.info("[CAUT]","Display Rotation = 90");
            camera.setParameters(param);
            param = camera.getParameters();
        }
        if (display.getRotation() == Surface.ROTATION_180)
        {
            FileLogger.info("[CAUT]","Display Rotation = 180");
            camera.setParameters(param);
            param = camera.getParameters();
        }
        if (display.getRotation() == Surface.ROTATION_270)
        {
            FileLogger.info("[CAUT]","Display Rotation = 270");
            camera.setParameters(param);
            param = camera.getParameters();
        }
    }
}
