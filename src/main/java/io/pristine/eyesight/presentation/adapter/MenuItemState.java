/*
 * Immutable holder of one menu entry's label, its selected flag and its tap action. The caller
 * keeps the ObservableBoolean it passes in and can toggle it later; the binding then updates the
 * button without the holder being rebuilt.
 */
package io.pristine.eyesight.presentation.adapter;

import android.databinding.ObservableBoolean;

/**
 * One button of the call screen's menu (menu_in_call_button): its label, what a tap does, and
 * selected, which MenuInCallButtonBinding binds to the button's enabled state.
 */
public class MenuItemState {
    public final String label;
    public final ObservableBoolean selected;
    public final Runnable action;

    public MenuItemState(String label, ObservableBoolean selected, Runnable action) {
        this.label = label;
        this.selected = selected;
        this.action = action;
    }
}
