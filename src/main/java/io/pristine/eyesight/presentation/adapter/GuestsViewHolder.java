/*
 * Row holder for the fixed guests entry. It ignores position and, on a tap, starts
 * GuestsContactsActivity from the tapped view's context with no extras.
 */
package io.pristine.eyesight.presentation.adapter;

import android.content.Intent;
import android.view.View;

import io.pristine.eyesight.presentation.guests.GuestsContactsActivity;

/**
 * The guests row below the teams. A tap opens the guests list.
 */
public class GuestsViewHolder extends ClickableViewHolder {
    public GuestsViewHolder(View itemView, int position) {
        super(itemView, position);
    }

    @Override public void onClick(View v) {
        v.getContext().startActivity(new Intent(v.getContext(), GuestsContactsActivity.class));
    }
}
