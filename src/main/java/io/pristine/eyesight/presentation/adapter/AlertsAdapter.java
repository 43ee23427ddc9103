/*
 * Reads the observable alerts list for both the rows and the header, and never changes it. Each
 * row comes from the team_call_request layout, with the list's Client bound as item. Nothing here
 * watches the list, so refreshing the title is left to whoever calls updateHeaderState.
 */
package io.pristine.eyesight.presentation.adapter;

import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.databinding.ObservableList;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.databinding.TeamCallRequestBinding;

/**
 * Rows of the clients asking for a call. It also keeps the sheet's header: its title counts the
 * requests and shows in bold while there are new ones, and a tap on it goes to the listener.
 */
public class AlertsAdapter extends RecyclerView.Adapter {

    public interface HeaderClickListener {
        void onHeaderClick();
    }

    /**
     * Set after construction; while it is null, a tap on the toggle container is ignored.
     */
    public HeaderClickListener listener;
    private final Activity activity;
    private final ObservableList<Client> alerts;
    private final TextView titleView;

    public AlertsAdapter(Activity activity, ObservableList<Client> alerts, TextView titleView, FrameLayout toggleContainer) {
        this.activity = activity;
        this.alerts = alerts;
        this.titleView = titleView;
        toggleContainer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) {
                    listener.onHeaderClick();
                }
            }
        });
    }

    public void updateHeaderState(boolean hasNewAlerts) {
        // 0 gives "0 call requests", 1 gives "1 call request" and 3 gives "3 call requests".
        titleView.setText(alerts.size() == 1 ? "1 call request" : alerts.size() + " call requests");
        titleView.setTypeface(null, hasNewAlerts ? Typeface.BOLD : Typeface.NORMAL);
    }

    public boolean isEmpty() {
        return alerts.isEmpty();
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TeamCallRequestBinding binding = DataBindingUtil.inflate(LayoutInflater.from(activity), R.layout.team_call_request, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the row's root
        // view.
        return new RecyclerView.ViewHolder(binding.getRoot()) { };
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The binding is found again from the root view inflated in onCreateViewHolder.
        TeamCallRequestBinding binding = DataBindingUtil.getBinding(holder.itemView);
        binding.setItem(alerts.get(position));
        // Pushes the new client into the views now rather than on the next frame, so a recycled
        // row does not briefly show the previous client.
        binding.executePendingBindings();
    }

    @Override public int getItemCount() {
        return alerts.size();
    }
}
