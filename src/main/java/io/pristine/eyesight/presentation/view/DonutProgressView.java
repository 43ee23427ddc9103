/*
 * Custom view drawn entirely in onDraw: a light grey full circle as the track, with a white arc
 * over it for progress out of max. Data binding sets the two values through the static adapters,
 * and each adapter redraws the view.
 */
package io.pristine.eyesight.presentation.view;

import android.content.Context;
import android.databinding.BindingAdapter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise with the progress, shown while a snapshot is being received.
 */
public class DonutProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Defaults to 100, so progress alone can be bound as a percentage.
     */
    private int max = 100;
    private int progress;

    public DonutProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    @BindingAdapter("max")
    public static void bindMax(DonutProgressView view, int max) {
        view.max = max;
        view.invalidate();
    }

    @BindingAdapter("progress")
    public static void bindProgress(DonutProgressView view, int progress) {
        view.progress = progress;
        view.invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        // The stroke is an eighth of the shorter side, and the oval is inset by one stroke width.
        // For an 80 x 80 view the stroke is 10 and the oval spans 10 to 70, leaving half a stroke
        // of margin outside the line.
        float stroke = Math.min(getWidth(), getHeight()) / 8f;
        paint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(bounds, paint);
        paint.setColor(Color.WHITE);
        // The arc starts at -90 degrees, the top, and sweeps clockwise; progress 25 out of max 100
        // gives 90 degrees. A max of zero or less draws no arc instead of dividing by zero.
        canvas.drawArc(bounds, -90, max > 0 ? 360f * progress / max : 0, false, paint);
    }
}
