/*
 * Shows an observable list of clients in a RecyclerView, with one data-bound row per client, and
 * starts a call when a row is tapped. Rows are created with a placeholder position, which
 * onBindViewHolder replaces each time a row is reused; the tap reads the client at that position.
 * While the adapter is attached to a RecyclerView it listens to the list. Every kind of change
 * leads to one full notifyDataSetChanged on the main thread.
 */
package io.pristine.eyesight.presentation.adapter;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.ObservableList;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.service.CallService;
import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.databinding.ContactBinding;
import io.pristine.eyesight.presentation.CallActivity;

/**
 * Binds clients to rows of the given layout. A tap on a row calls that client. A null list (a
 * team not loaded yet) shows no rows.
 */
public class ContactsAdapter extends RecyclerView.Adapter {
    private final int layoutRes;
    private final ObservableList<Client> clients;

    /**
     * Any change refreshes the whole list, on the main thread.
     */
    private final ObservableList.OnListChangedCallback<ObservableList<Client>> listChangeCallback =
            new ObservableList.OnListChangedCallback<ObservableList<Client>>() {
        @Override public void onChanged(ObservableList<Client> sender) {
            refresh();
        }

        @Override public void onItemRangeChanged(ObservableList<Client> sender, int positionStart, int itemCount) {
            refresh();
        }

        @Override public void onItemRangeInserted(ObservableList<Client> sender, int positionStart, int itemCount) {
            refresh();
        }

        @Override public void onItemRangeMoved(ObservableList<Client> sender, int fromPosition, int toPosition, int itemCount) {
            refresh();
        }

        @Override public void onItemRangeRemoved(ObservableList<Client> sender, int positionStart, int itemCount) {
            refresh();
        }

        // RecyclerView notifications have to happen on the main thread. A change reported on any
        // other thread is posted to the main looper, so the refresh runs after the current
        // main-thread work rather than at once.
        private void refresh() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                notifyDataSetChanged();
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }
    };

    /**
     * The list is kept by reference, so later edits to it reach the rows through the callback. A
     * null list is allowed and yields zero items.
     */
    public ContactsAdapter(int layoutRes, ObservableList<Client> clients, EyeSightApiService apiService) {
        this.layoutRes = layoutRes;
        this.clients = clients;
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row is inflated from layoutRes, which must be a layout whose binding is
        // ContactBinding. The 0 given to the holder is replaced in onBindViewHolder before the row
        // can be tapped.
        ContactBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), layoutRes, parent, false);
        return new ClickableViewHolder(binding.getRoot(), 0) {
            @Override public void onClick(View v) {
                Context context = v.getContext();
                // Position is read at tap time, so a reused row calls the client it currently
                // shows. The call is both sent to CallService as a start intent and shown by
                // opening CallActivity with the same user id.
                String userId = clients.get(position).userId;
                context.startService(CallService.createStartCallIntent(context, userId));
                context.startActivity(new Intent(context, CallActivity.class)
                        .putExtra("User ID to call", userId));
            }
        };
    }

    /**
     * The holder's position is updated on every bind because recycled holders move between places.
     * The binding is fetched from the row view rather than stored in the holder.
     */
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ClickableViewHolder) holder).position = position;
        ContactBinding binding = DataBindingUtil.getBinding(holder.itemView);
        binding.setContact(clients.get(position));
        // Applies the new client now instead of on the next frame, so a recycled row is measured
        // and drawn with its new data.
        binding.executePendingBindings();
    }

    @Override public int getItemCount() {
        return clients == null ? 0 : clients.size();
    }

    @Override public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The callback is added only while attached and removed on detach, so the list holds no
        // reference to a detached adapter and does not refresh it.
        if (clients != null) {
            clients.addOnListChangedCallback(listChangeCallback);
        }
    }

    @Override public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // The callback is removed before the base call, the reverse of the order used on attach.
        if (clients != null) {
            clients.removeOnListChangedCallback(listChangeCallback);
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
