/*
 * Feeds an ObservableList of Snapshots to a RecyclerView, one AttachmentViewHolder per row
 * inflated from attachment_layout. listCallback turns list change events into RecyclerView
 * notifications, and the owning activity registers it on the list itself. Recycling a row unbinds
 * its holder so the holder drops its listeners on the old snapshot before it is reused for
 * another.
 */
package io.pristine.eyesight.presentation;

import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.databinding.ObservableList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import io.pristine.eyesight.R;
import io.pristine.eyesight.databinding.AttachmentLayoutBinding;
import io.pristine.eyesight.api.model.Snapshot;

public class AttachmentsAdapter extends RecyclerView.Adapter {

    private ObservableList<Snapshot> attachments;
    private Activity activity;
    /**
     * Public so the activity can add and remove it on the list. A move becomes a full refresh
     * rather than a move notification, and only removals are posted to the UI thread; the other
     * events notify on whatever thread the list reports them.
     */
    public ObservableList.OnListChangedCallback<ObservableList<Snapshot>> listCallback = new ObservableList.OnListChangedCallback<ObservableList<Snapshot>>() {
        @Override
        public void onChanged( final ObservableList<Snapshot> snapshots) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged( final ObservableList<Snapshot> snapshots, final int positionStart, final int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeInserted(final ObservableList<Snapshot> snapshots, final int positionStart, final int itemCount) {
            notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved( final ObservableList<Snapshot> snapshots, final int fromPosition, final int toPosition, final int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved( final ObservableList<Snapshot> snapshots, final int positionStart, final int itemCount) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }
            });
        }


    };

    @Override
    public AttachmentViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindViewHolder((AttachmentViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
        recycleViewHolder((AttachmentViewHolder) holder);
    }

    public AttachmentsAdapter( final Activity activity, final ObservableList<Snapshot> items) {
        this.attachments = items;
        this.activity = activity;
    }

    /**
     * The second parameter is named position but receives the view type from onCreateViewHolder
     * and is not read. attachToRoot is false because the RecyclerView adds the row view itself.
     */
    public AttachmentViewHolder inflateViewHolder( final ViewGroup parent,  final int position) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        final AttachmentLayoutBinding itemBinding = DataBindingUtil.inflate(layoutInflater, R.layout.attachment_layout, parent, false);
        return new AttachmentViewHolder(activity, itemBinding);
    }

    /**
     * Indexes the shared list directly, so the list must match what the adapter last reported
     * through listCallback.
     */
    public void bindViewHolder( final AttachmentViewHolder holder,  final int position) {
        holder.bind(attachments.get(position));
    }

    /**
     * Unbinds before calling super so the snapshot's listeners are gone before the holder returns
     * to the pool.
     */
    public void recycleViewHolder( final AttachmentViewHolder holder) {
        holder.unbind();
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return this.attachments.size();
    }
}
