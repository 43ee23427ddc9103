/*
 * Keeps a button's enabled state in step with a MenuItemState. setViewModel or setVariable id 6
 * stores the state, raises flag 0x2 and requests a rebind. executeBindings reads
 * viewModel.selected, registers that ObservableBoolean in slot 0 and calls setEnabled with its
 * value. When selected changes later, onFieldChange and onEnabledChange raise flag 0x1, so the
 * next pass updates the button again.
 */
package io.pristine.eyesight.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableBoolean;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.AppCompatButton;
import android.util.SparseIntArray;
import android.view.View;

import io.pristine.eyesight.presentation.adapter.MenuItemState;

public class MenuInCallButtonBinding extends ViewDataBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  private static final SparseIntArray sViewsWithIds = null;

  public final AppCompatButton button;
  private MenuItemState viewModel;
  /**
   * Bits: 0x1 means selected changed, 0x2 means the view model was replaced, and 0x4 means a full
   * invalidation. The initial -1 makes the binding pending from the start.
   */
  private long mDirtyFlags = -1L;

  public MenuInCallButtonBinding(DataBindingComponent bindingComponent, View root) {
    // One observable slot, number 0, is reserved for the selected flag.
    super(bindingComponent, root, 1);
    final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes,
        sViewsWithIds);
    this.button = (AppCompatButton) bindings[0];
    this.button.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    boolean variableSet = true;
    switch (variableId) {
      case 6:
        setViewModel((io.pristine.eyesight.presentation.adapter.MenuItemState) variable);
        break;
      default:
        variableSet = false;
        break;
    }
    return variableSet;
  }

  public void setViewModel(MenuItemState viewModel) {
    this.viewModel = viewModel;
    synchronized (this) {
      // Raised under the lock so executeBindings cannot read and clear the flags while this write
      // is in progress.
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(6);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0:
        // Only slot 0 is registered, so other local ids report no change.
        return onEnabledChange((ObservableBoolean) object, fieldId);
    }
    return false;
  }

  private boolean onEnabledChange(ObservableBoolean enabled, int fieldId) {
    switch (fieldId) {
      // Field id 0 marks a change to the value. Any other id is ignored.
      case 0: {
        synchronized (this) {
          mDirtyFlags |= 0x1L;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized (this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // Defaults to false, so a null view model or a null selected field leaves the button disabled.
    boolean viewModelEnabled = false;
    io.pristine.eyesight.presentation.adapter.MenuItemState viewModel = this.viewModel;
    ObservableBoolean viewModelEnabled1 = null;

    if ((dirtyFlags & 0x7L) != 0) {

      if (viewModel != null) {
        // read viewModel.selected
        viewModelEnabled1 = viewModel.selected;
      }

      // Registers even when the field is null, so the slot follows the current view model and not
      // an earlier one.
      updateRegistration(0, viewModelEnabled1);

      if (viewModelEnabled1 != null) {
        // read viewModel.selected.get()
        viewModelEnabled = viewModelEnabled1.get();
      }
    }
    // All three bits trigger the update. For example, a toggle of selected gives flags 0x1, 0x1 &
    // 0x7 is not 0, and setEnabled runs with the new value.
    if ((dirtyFlags & 0x7L) != 0) {
      this.button.setEnabled(viewModelEnabled);
    }
  }

  public static MenuInCallButtonBinding bind(View view,
      DataBindingComponent bindingComponent) {
    // The root must be tagged with this layout's tag, or bind throws with the tag it found.
    if (!"layout/menu_in_call_button_0".equals(view.getTag())) {
      throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
    return new MenuInCallButtonBinding(bindingComponent, view);
  }
}
