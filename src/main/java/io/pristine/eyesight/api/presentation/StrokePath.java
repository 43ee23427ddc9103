/*
 * A Path that records a freehand stroke both as drawable segments and as a list of raw points, and
 * tracks a dirty rectangle padded by half the stroke width. Segments are added only through
 * startStroke and extendStroke, because the plain moveTo and lineTo are disabled. getMappedPoints
 * runs the stored points through the matrix given at construction, which AnnotatedImageView
 * supplies as the inverse image matrix.
 */
package io.pristine.eyesight.api.presentation;

import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.util.ArrayList;

public class StrokePath extends Path {

    private Paint paint;
    /**
     * Flat list of alternating x and y values in view coordinates, in the order they were added.
     */
    private ArrayList<Float> points = new ArrayList<>();
    private Rect bounds = new Rect();
    private Matrix matrix;

    public StrokePath(Paint paint, Matrix matrix) {
        this.paint = paint;
        // This transforms the still-empty path, so the matrix is kept mainly for getMappedPoints.
        this.transform(matrix);
        this.matrix = matrix;
    }

    public Rect getBounds() {
        return bounds;
    }

    @Override
    public void moveTo(float x, float y) {
        // Ignored; strokes are built through startStroke and extendStroke
    }

    @Override
    public void lineTo(float x, float y) {
        // Ignored; strokes are built through startStroke and extendStroke
    }

    public Rect startStroke(float x, float y) {
        super.moveTo(x, y);
        points.add(x);
        points.add(y);
        float initialRadius = paint.getStrokeWidth() / 2;
        // Padding by half the stroke width covers the round cap. For example, with width 15 a
        // point at (100,100) gives bounds (92,92,108,108) after floor and ceil.
        bounds.set((int) Math.floor(x - initialRadius), (int) Math.floor(y - initialRadius), (int) Math.ceil(x + initialRadius), (int) Math.ceil(y + initialRadius));
        return bounds;
    }

    public Rect extendStroke(float x, float y) {
        super.lineTo(x, y);
        points.add(x);
        points.add(y);
        float initialRadius = paint.getStrokeWidth() / 2;
        // union grows the same bounds object, so the returned Rect covers every point since
        // startStroke, not just this one.
        bounds.union((int) Math.floor(x - initialRadius), (int) Math.floor(y - initialRadius), (int) Math.ceil(x + initialRadius), (int) Math.ceil(y + initialRadius));
        return bounds;
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * Returns the recorded points mapped through the stored matrix as an x,y array; a null entry
     * becomes NaN. The output length equals twice the number of points.
     */
    public float[] getMappedPoints() {
        float[] f = new float[points.size()];
        int i = 0;
        for (Float l : points) {
            f[i++] = l != null ? l : Float.NaN;
        }
        float[] out = new float[points.size()];
        matrix.mapPoints(out, f);
        return out;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public static Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {
        {
            setStyle(Paint.Style.STROKE);
            setStrokeJoin(Paint.Join.ROUND);
            setStrokeCap(Paint.Cap.ROUND);
            setStrokeWidth(15);
            // A large corner radius rounds the joints between short segments, smoothing the
            // hand-drawn line.
            setPathEffect(new CornerPathEffect(50));
            setAntiAlias(true);
            setDither(true);
        }
    };

}
