/*
 * Runs a bottom sheet that lists alerting clients. attach builds an AlertsAdapter over the live
 * client's alerting clients, sets up the recycler view, subscribes to the alerting-client map and
 * hooks into the scroll view's BottomSheetBehavior. Map changes post an adapter refresh to the
 * main thread. Header taps come from the toggle container or the adapter, and each tap toggles the
 * sheet between expanded and collapsed. detach undoes the subscription and the listener, and must
 * follow attach.
 */
package io.pristine.eyesight.controller;

import android.app.Activity;
import android.databinding.ObservableMap;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.presentation.adapter.AlertsAdapter;
import io.pristine.eyesight.presentation.utils.ListDividerDecoration;
import io.pristine.eyesight.presentation.view.EmptyCompatRecyclerView;

public class BottomSheetController extends BottomSheetBehavior.BottomSheetCallback implements LifecycleListener, AlertsAdapter.HeaderClickListener {

    private final View emptyView;
    private AlertsAdapter adapter;
    private FrameLayout toggleContainer;
    private EmptyCompatRecyclerView recyclerView;
    private final String logTag = "[ABBS]";
    private NestedScrollView scrollView;
    private BottomSheetBehavior sheetBehavior;
    private TextView titleView;

    public BottomSheetController (EmptyCompatRecyclerView recyclerView, NestedScrollView scrollView,
                                  View emptyView, FrameLayout toggleContainer) {
        this.recyclerView = recyclerView;
        this.scrollView = scrollView;
        this.emptyView = emptyView;
        this.toggleContainer = toggleContainer;
        // The toggle container's first child must be a TextView, or this cast throws.
        titleView = (TextView)this.toggleContainer.getChildAt(0);
        // Tapping the header uses sheetBehavior and adapter, which exist only after attach.
        this.toggleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeaderClick();
            }
        });
    }

    /**
     * Any change to the map, whatever the key, causes a full refresh.
     */
    ObservableMap.OnMapChangedCallback mapChangedCallback = new ObservableMap.OnMapChangedCallback() {
        @Override public void onMapChanged(ObservableMap observableMap, Object o) {
            //noinspection Convert2MethodRef
            refreshAdapter();
        }
    };

    /**
     * Always posts to the main looper, even from the main thread, so the update runs after current
     * work. updateHeaderState gets true when the adapter has items. Needs the adapter from attach.
     */
    private void refreshAdapter() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                adapter.updateHeaderState(!adapter.isEmpty());
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void attach(Activity activity, EyeSightApiService service) {
        // The adapter receives the title and toggle views so it can update the header itself.
        adapter = new AlertsAdapter(activity, service.getLiveClient().getAlertingClients(), titleView, toggleContainer);
        // Routes header clicks inside the adapter to onHeaderClick; detach clears it.
        adapter.listener = this;
        // The list sits inside the NestedScrollView that forms the sheet, so that view does the
        // scrolling.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setEmptyViewEnabled(true);
        recyclerView.addItemDecoration(new ListDividerDecoration(activity));
        recyclerView.setAdapter(adapter);
        service.getLiveClient().getAlertingClientMap().addOnMapChangedCallback(mapChangedCallback);
        // One refresh right after subscribing shows the current contents, since the callback only
        // reports later changes.
        refreshAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        // from throws if the scroll view's layout params carry no BottomSheetBehavior.
        sheetBehavior = BottomSheetBehavior.from(scrollView);
        sheetBehavior.setBottomSheetCallback(this);
    }

    @Override
    public void detach(Activity activity, EyeSightApiService service) {
        adapter.listener = null;
        service.getLiveClient().getAlertingClientMap().removeOnMapChangedCallback(mapChangedCallback);
    }

    @Override
    public void onStateChanged(View bottomSheet, int newState) {
        if ( newState == BottomSheetBehavior.STATE_EXPANDED ) {
            FileLogger.info(logTag, "State Changed to expanded");
            // Rebinds every row from position 1 onward, leaving position 0 untouched; for 5 items
            // that is positions 1 to 4.
            adapter.notifyItemRangeChanged(1, adapter.getItemCount() - 1);
        } else if ( newState == BottomSheetBehavior.STATE_COLLAPSED ) {
            FileLogger.info(logTag, "State Changed to collapsed");
            adapter.notifyItemRangeChanged(1, adapter.getItemCount() - 1);
        } else if (newState == BottomSheetBehavior.STATE_DRAGGING) {
            // Dragging is only logged; rows are rebound once the sheet settles as expanded or
            // collapsed.
            FileLogger.info(logTag, "State Changed to Dragging");
        }
    }

    @Override
    public void onSlide(View bottomSheet, float slideOffset) {
    }

    @Override
    public void onHeaderClick() {
        // Any state other than expanded, such as collapsed, dragging or settling, leads to
        // expanded.
        if ( sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        // The header state is set to false after every tap, whichever way the sheet moved.
        adapter.updateHeaderState(false);
    }
}
