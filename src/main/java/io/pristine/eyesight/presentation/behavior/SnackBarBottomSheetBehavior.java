/*
 * A bottom sheet behavior that also rises above a Snackbar in a CoordinatorLayout, by the same
 * offset rule as the floating button behavior.
 */
package io.pristine.eyesight.presentation.behavior;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

public class SnackBarBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

  public SnackBarBottomSheetBehavior() {
  }

  /**
   * The attributes go to BottomSheetBehavior, which reads its sheet settings from them when the
   * behavior is declared in layout XML.
   */
  public SnackBarBottomSheetBehavior(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
    return dependency instanceof Snackbar.SnackbarLayout;
  }

  @Override
  public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
    child.setTranslationY(Math.min(0, dependency.getTranslationY() - dependency.getHeight()));
    // Returning true tells the CoordinatorLayout that the child's position changed.
    return true;
  }

}
