/*
 * Keeps an empty view and the list at opposite visibility. An observer registered on the current
 * adapter, and the setters for the adapter, the empty view and the enabled flag, all run the same
 * item-count check. Nothing is toggled until all three are set and the flag is on.
 */
package io.pristine.eyesight.presentation.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that, when enabled, shows its empty view instead of itself while the adapter has
 * no items.
 */
public class EmptyCompatRecyclerView extends RecyclerView {
    private View emptyView;
    private boolean emptyViewEnabled;
    /**
     * Only changes that can alter the item count are watched; moves and in-place item updates
     * leave the count as it was.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override public void onChanged() {
            updateEmptyView();
        }

        @Override public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public EmptyCompatRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The observer moves from the old adapter to the new one, so a replaced adapter no longer
     * toggles visibility. The final update covers an adapter that is already empty when set.
     */
    @Override public void setAdapter(Adapter adapter) {
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    public void setEmptyViewEnabled(boolean enabled) {
        emptyViewEnabled = enabled;
        updateEmptyView();
    }

    private void updateEmptyView() {
        // When the flag is off, or before an empty view and an adapter exist, visibilities stay as
        // they were. With zero items the empty view shows and the list is hidden; with one or more
        // it is the reverse.
        if (emptyViewEnabled && emptyView != null && getAdapter() != null) {
            boolean empty = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }
}
