package io.pristine.eyesight.api.presentation.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import io.pristine.eyesight.api.model.Line;
import io.pristine.eyesight.api.model.LineSet;
import io.pristine.eyesight.api.model.Snapshot;

/**
 * Glide bitmap transformation that paints a snapshot's selected and current annotation lines onto
 * the loaded page image.
 */
public class AnnotationsTransformation extends BitmapTransformation {
    private final LineSet annotationsFirst;
    private final LineSet annotationsSecond;
    private final String pageKey;

    private final Snapshot pageData;

    public AnnotationsTransformation(Context context, Snapshot snapshot) {
        super(context);
        pageData = snapshot;
        annotationsSecond = snapshot.currentPreview.get();
        annotationsFirst = snapshot.selectedPreview.get();
        pageKey = snapshot.getFileName();
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Draws onto the incoming bitmap itself and returns that same object, without taking a
        // bitmap from the pool and without using outWidth or outHeight.
        return drawAnnotations(toTransform, pageData);
    }

    // The timestamp makes every id unique, so results are never reused from the cache.
    @Override
    public String getId() {
        return "io.pristine.eyesight.api.presentation.transformations.AnnotationsTransformation." + System.currentTimeMillis();
    }


    /**
     * Returns the bitmap untouched when there is no snapshot or neither preview has any lines.
     * Otherwise it paints on the bitmap in place, so the bitmap must be mutable, because an
     * Android Canvas cannot wrap an immutable bitmap.
     */
    public static final Bitmap drawAnnotations(Bitmap bitmap, Snapshot pageData) {

        if (pageData == null) {
            return bitmap;
        }

        LineSet fs = pageData.selectedPreview.get();
        LineSet sec = pageData.currentPreview.get();

        if (fs == null && sec == null) {
            return bitmap;
        }


        // Empty defaults let the concatenation run when only one of the two sets has lines.
        Line[] data1 = new Line[0];
        Line[] data2 = new Line[0];
        boolean shouldHaveData = false;

        if (fs != null && fs.lines != null && fs.lines.length > 0) {
            data1 = fs.lines;
            shouldHaveData = true;
        }

        if (sec != null && sec.lines != null && sec.lines.length > 0) {
            data2 = sec.lines;
            shouldHaveData = true;
        }

        if (!shouldHaveData) {
            return bitmap;
        }
        Canvas canvas = new Canvas(bitmap);

        // Selected lines come first and current lines second, so the current ones are painted on
        // top.
        Line linesArray[] = concatArrays(data1, data2);

        float widthSS = pageData.getWidth();
        float heightSS = pageData.getHeight();

        float widthNew = bitmap.getWidth();
        float heightNew = bitmap.getHeight();


        for (Line line : linesArray) {
            if (line != null && line.stroke != null) {

                // Save and restore around each line, so one stroke's matrix does not carry into
                // the next.
                canvas.save();

                // The stroke's matrix is copied, so the scaling below does not change the stroke.
                // Example: a 1000x500 snapshot drawn on a 500x250 bitmap scales by 0.5 on both
                // axes.
                Matrix matrix = new Matrix(line.stroke.getMatrix());

                // Scale from the snapshot's coordinate space to the bitmap's size
                matrix.postScale(widthNew / widthSS, heightNew / heightSS);

                // setMatrix replaces the canvas transform instead of concatenating with it.
                canvas.setMatrix(matrix);
                canvas.drawPath(line.stroke, line.stroke.getPaint());
                canvas.restore();
            }
        }

        return bitmap;
    }


    /**
     * The result takes its element type from a. For example, lengths 2 and 3 give an array of 5,
     * with a in slots 0–1 and b in slots 2–4.
     */
    public static <T> T[] concatArrays(T[] a, T[] b) {
        final int alen = a.length;
        final int blen = b.length;
        final T[] result = (T[]) java.lang.reflect.Array.
                newInstance(a.getClass().getComponentType(), alen + blen);
        System.arraycopy(a, 0, result, 0, alen);
        System.arraycopy(b, 0, result, alen, blen);
        return result;
    }
}
