/*
 * A Robolectric Camera shadow. It adds flash and zoom entries to ShadowCamera's parameters and
 * makes takePicture deliver a real JPEG sized to the preview. takePicture reads the preview size
 * through the overridden getParameters.
 */
package io.pristine.eyesight;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The host's camera, as a phone's: flash modes off and torch, zoom ratios from 1x to 4x, and
 * takePicture hands over a JPEG, a plain picture of the preview size (Robolectric's has none of these).
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        // The zoom-ratios key shows whether the entries are already there, so they are never
        // appended twice. Ratios are in hundredths (100 is 1x, 400 is 4x), and max-zoom 3 is the
        // index of the last of the four.
        if (parameters.get("zoom-ratios") == null) {
            parameters.unflatten(parameters.flatten() + ";flash-mode=off;flash-mode-values=off,torch"
                    + ";zoom-supported=true;zoom=0;max-zoom=3;zoom-ratios=100,200,300,400");
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPreviewSize();
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        try {
            // A fresh TYPE_INT_RGB image has all pixels zero, so the JPEG is a black frame, for
            // example 320 by 240 for that preview size.
            ImageIO.write(new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Only the JPEG callback is wrapped: shutter and raw reach super unchanged, and whatever
        // data super hands the wrapper is replaced by the encoded bytes.
        super.takePicture(shutter, raw, jpeg == null ? null : (data, camera) -> jpeg.onPictureTaken(picture.toByteArray(), camera));
    }
}
