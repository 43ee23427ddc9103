/*
 * Moves a view up while a Snackbar is on screen in a CoordinatorLayout, so the view stays visible
 * above it.
 */
package io.pristine.eyesight.presentation.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

public class FloatingActionButtonBehavior extends CoordinatorLayout.Behavior<View> {

  public FloatingActionButtonBehavior(Context context, AttributeSet attrs) {
  }

  @Override
  public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
    return dependency instanceof Snackbar.SnackbarLayout;
  }

  @Override
  public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
    // The offset is the snackbar's translation minus its height, capped at zero: fully shown at
    // height 120 gives -120; slid down by 120 gives 0.
    child.setTranslationY(Math.min(0, dependency.getTranslationY() - dependency.getHeight()));
    return true;
  }


}
