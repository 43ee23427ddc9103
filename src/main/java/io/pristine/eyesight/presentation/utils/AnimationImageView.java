/*
 * Starts the drawable's animation when the view enters a window and stops it when the view leaves,
 * so an animated drawable runs only while the view is attached.
 */
package io.pristine.eyesight.presentation.utils;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image view that runs its drawable's animation while it is attached to a window.
 */
public class AnimationImageView extends AppCompatImageView {
    public AnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Drawables that are not Animatable are left alone. The check runs only at attach time, so
        // a drawable set while already attached is not started here.
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).start();
        }
    }

    @Override protected void onDetachedFromWindow() {
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).stop();
        }
        super.onDetachedFromWindow();
    }
}
