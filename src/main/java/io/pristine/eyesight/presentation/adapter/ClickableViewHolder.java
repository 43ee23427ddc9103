/*
 * Base for list rows that react to a tap on the whole row. The constructor registers the holder as
 * its own row view's click listener, and subclasses read position in onClick to find the item the
 * row shows.
 */
package io.pristine.eyesight.presentation.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row that handles taps on itself. The adapter keeps position at the row's place in the list.
 */
public abstract class ClickableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public int position;

    public ClickableViewHolder(View itemView, int position) {
        super(itemView);
        this.position = position;
        itemView.setOnClickListener(this);
    }
}
