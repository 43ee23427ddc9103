/*
 * Subclass of the library's FloatingActionsMenu that exposes its main plus button, so callers can
 * reach it directly.
 */
package io.pristine.eyesight.presentation.view;

import android.content.Context;
import android.util.AttributeSet;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

/**
 * The floating actions menu with its plus button open to the screen that holds it.
 */
public class FloatingActionMenu extends FloatingActionsMenu {
    /**
     * Read once in the constructor and final afterwards. It stays valid only while the library
     * puts the plus button at child index 0.
     */
    public final AddFloatingActionButton plusButton;

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The menu adds its plus button as its first child while it is built.
        plusButton = (AddFloatingActionButton) getChildAt(0);
    }
}
