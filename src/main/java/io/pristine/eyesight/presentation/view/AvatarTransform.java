/*
 * Static helper that returns a new square ARGB bitmap and only reads the source bitmap.
 */
package io.pristine.eyesight.presentation.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Crops a profile picture to its largest centred circle for use as an avatar.
 */
public class AvatarTransform {

    public static Bitmap apply(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap avatar = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(avatar);
        // The shader paints source pixels at their own coordinates, so the canvas is shifted to
        // bring the source centre to the avatar centre. For a 200 x 100 source, size is 100 and
        // the shift is (-50, 0). The circle at (100, 50) with radius 50 then lands at (50, 50) and
        // fills the avatar.
        canvas.translate((size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f);
        canvas.drawCircle(source.getWidth() / 2f, source.getHeight() / 2f, size / 2f, paint);
        return avatar;
    }
}
