/*
 * An image view that shows a snapshot and lets the user pinch-zoom it and draw freehand strokes on
 * it. Every touch goes first to a ScaleGestureDetector; single-finger touches then build a
 * StrokePath that carries the inverse of the current image matrix, which lets its points later be
 * mapped into image space. When the finger lifts, a Line is built from the snapshot and the path
 * and handed to the listener. snapshot, strokePaint, listener and baseMatrix must be set before
 * the user touches the view, and the drawable must be a BitmapDrawable.
 */
package io.pristine.eyesight.api.presentation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.Line;
import io.pristine.eyesight.api.model.Snapshot;

public class AnnotatedImageView extends AppCompatImageView implements View.OnTouchListener {

    public Paint strokePaint;
    private StrokePath currentPath;
    float lastFocusX;
    float lastFocusY;
    private ScaleGestureDetector scaleDetector;
    public AnnotationListener listener;

    /**
     * Obtained from getImageMatrix in the constructor; scale steps are concatenated onto it during
     * pinches.
     */
    Matrix transform;
    /**
     * Holds the screen area that needs repainting since the last invalidate.
     */
    Rect dirtyRect;

    public Snapshot snapshot;
    /**
     * The zoom level the view is laid out at; pinching out past it snaps back to this matrix.
     */
    public Matrix baseMatrix;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The starting focus is recorded so the first onScale step measures the finger drift
            // from the point where the pinch began.
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Each step scales the current image matrix about the pinch focus point: translate the
            // focus to the origin, scale, then translate back, offset by how far the focus has
            // moved.
            Matrix t = new Matrix(getImageMatrix());
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            t.postTranslate(-focusX, -focusY);
            float scaleFactor = detector.getScaleFactor();

            t.postScale(scaleFactor, scaleFactor);
            t.postTranslate(focusX - lastFocusX + focusX, focusY - lastFocusY + focusY);

            transform.postConcat(t);

            lastFocusX = focusX;
            lastFocusY = focusY;
            setImageMatrix(t);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            // Only the x scale entry is compared, which is enough as long as scaling stays
            // uniform, as it does in onScale.
            float[] baseVals = new float[9];
            baseMatrix.getValues(baseVals);
            Matrix current = new Matrix(getImageMatrix());
            float[] currentVals = new float[9];
            current.getValues(currentVals);
            // Never zoom out below the base scale
            if (currentVals[Matrix.MSCALE_X] < baseVals[Matrix.MSCALE_X]) {
                setImageMatrix(baseMatrix);
            }

        }
    }

    public AnnotatedImageView(Context context) {
        this(context, null);
    }

    public AnnotatedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnnotatedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The view handles its own touches, so every event reaches onTouch.
        setOnTouchListener(this);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Set here so scale steps have a matrix to concatenate onto before any gesture.
        transform = getImageMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentPath != null) {
            // The path is drawn in screen coordinates over the image only while a stroke is in
            // progress; finished strokes are no longer drawn here once currentPath is cleared.
            canvas.drawPath(currentPath, currentPath.getPaint());
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The scale detector sees every event, including those that also extend a stroke, so it
        // can track a pinch as soon as a second finger lands.
        scaleDetector.onTouchEvent(event);

        int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_UP:
                // The final position is recorded before the stroke is closed, so the Line includes
                // the lift point.
                handleMove(event);
                if (currentPath != null) {
                    Line line = new Line(snapshot, currentPath);
                    listener.onAnnotation(line);
                    currentPath = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                return handleMove(event);
            case MotionEvent.ACTION_DOWN:
                float width = snapshot.getWidth();
                float height = snapshot.getHeight();
                BitmapDrawable bd = (BitmapDrawable) getDrawable();
                Bitmap b = bd.getBitmap();
                float bwidth = b.getWidth();
                float bheight = b.getHeight();

                Matrix touchMatrix = getImageMatrix();
                Matrix inverseMatrix = new Matrix();
                // The inverse maps screen touches back to bitmap pixels; StrokePath uses it in
                // getMappedPoints.
                touchMatrix.invert(inverseMatrix);

                currentPath = new StrokePath(strokePaint, inverseMatrix);
                // startStroke returns the path's own running bounds, so dirtyRect starts out as
                // that same Rect.
                dirtyRect = currentPath.startStroke(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger abandons the stroke in progress, so a pinch never draws and no
                // Line is sent.
                currentPath = null;
                dirtyRect = new Rect();
                break;
        }
        // Every event is consumed, so the touch sequence continues to reach this listener.
        return true;
    }

    /**
     * Adds the points of a move event to the current stroke and repaints only the area it covers.
     * With no stroke active it does nothing.
     */
    private boolean handleMove(MotionEvent event) {
        if (currentPath != null) {
            if (event.getHistorySize() > 0) {
                // Android batches intermediate samples into one move event; adding them in order
                // before the current point keeps fast strokes smooth.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    dirtyRect.union(currentPath.extendStroke(event.getHistoricalX(i), event.getHistoricalY(i)));
                }
            }
            FileLogger.info("[A IV]", "finger move at point " + event.getX() + "," + event.getY());
            // extendStroke returns the whole stroke's running bounds, so each repaint covers the
            // stroke so far, not just the newest segment.
            dirtyRect.union(currentPath.extendStroke(event.getX(), event.getY()));
            invalidate(dirtyRect);
            // A fresh Rect keeps later unions from growing the path's own bounds object through an
            // alias.
            dirtyRect = new Rect();
        }
        return true;
    }

    public interface AnnotationListener {
        void onAnnotation(Line line);
    }
}
