/*
 * Draws a divider between the rows of a vertical RecyclerView, using DividerItemDecoration's
 * default drawable read from the context's theme.
 */
package io.pristine.eyesight.presentation.utils;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * The theme's list divider between the rows of a vertical list.
 */
public class ListDividerDecoration extends DividerItemDecoration {
    public ListDividerDecoration(Context context) {
        super(context, VERTICAL);
    }
}
