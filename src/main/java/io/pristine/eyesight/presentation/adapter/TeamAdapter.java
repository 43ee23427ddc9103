/*
 * Shows a list of teams followed by one footer row in a RecyclerView, and keeps the rows in step
 * with an observable list. The constructor sorts the shared list by name in place. While attached
 * to a RecyclerView, the adapter listens to the list and redraws everything on the main thread
 * after any change. Positions 0 to size-1 are teams and position size is the footer, so item
 * count, view type and id all depend on that one comparison.
 */
package io.pristine.eyesight.presentation.adapter;

import android.databinding.ObservableList;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.Team;
import io.pristine.eyesight.api.service.EyeSightApiService;

import java.util.Collections;

/**
 * TeamAdapter.java
 * <p>
 * Binds teams from an {@link ObservableList} to a {@link RecyclerView}, followed by a footer item.
 */
public class TeamAdapter extends RecyclerView.Adapter {


  /**
   * Shared with the caller and sorted in place by the constructor; every count, id and bind call
   * reads it directly.
   */
  private final ObservableList<Team> teams;
  private final EyeSightApiService apiService;
  /**
   * Every kind of list change, whatever its range, leads to a full notifyDataSetChanged rather
   * than a ranged notification.
   */
  private ObservableList.OnListChangedCallback listChangeCallback = new ObservableList.OnListChangedCallback<ObservableList>() {
    @Override
    public void onChanged(ObservableList sender) {
      refreshOnMainThread();
    }

    // RecyclerView must be notified on the main thread, so changes made off it are posted to a
    // Handler on the main looper; a false return from post means the runnable was not queued, and
    // that is only logged.
    private void refreshOnMainThread() {
      if (Looper.myLooper() == Looper.getMainLooper()) {
        notifyDataSetChanged();
      } else {
        Handler handler = new Handler(Looper.getMainLooper());
        boolean result = handler.post(new Runnable() {
          @Override
          public void run() {
            notifyDataSetChanged();
          }
        });
        if (!result) {
          FileLogger.error("[ TA ]", "Failed to post handler data set change");
        }
      }
    }

    @Override
    public void onItemRangeChanged(ObservableList sender, int positionStart, int itemCount) {
      refreshOnMainThread();
    }

    @Override
    public void onItemRangeInserted(ObservableList sender, int positionStart, int itemCount) {
      refreshOnMainThread();
    }

    @Override
    public void onItemRangeMoved(ObservableList sender, int fromPosition, int toPosition, int itemCount) {
      refreshOnMainThread();
    }

    @Override
    public void onItemRangeRemoved(ObservableList sender, int positionStart, int itemCount) {
      refreshOnMainThread();
    }
  };

  public TeamAdapter(ObservableList<Team> teams, EyeSightApiService apiService) {
    this.apiService = apiService;
    setHasStableIds(true);
    this.teams = teams;
    Collections.sort(this.teams, Team.nameComparator());
  }

  @Override
  public long getItemId(int position) {
    if (isFooterPosition(position)) {
      // Team ids are int hash codes widened to long, so they are at most Integer.MAX_VALUE and
      // never equal this footer id.
      return Long.MAX_VALUE;
    }
    return teams.get(position).id.hashCode();
  }

  /**
   * With 3 teams, positions 0 to 2 are teams and 3 is the footer; with an empty list, position 0
   * is the footer.
   */
  private boolean isFooterPosition(int position) {
    return position == teams.size();
  }

  // View type 2 is the footer, 1 a team
  @Override
  public int getItemViewType(int position) {
    return isFooterPosition(position) ? 2 : 1;
  }

  public ClickableViewHolder createItemHolder(ViewGroup parent, int viewType) {
    ClickableViewHolder viewHolder;
    // Type 2 inflates the footer layout into a GuestsViewHolder; any other type gets a team row
    // that also holds the list and the API service.
    if (viewType == 2) {
      View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.guests_footer, parent, false);
      viewHolder = new GuestsViewHolder(itemView, 0);
    } else {
      View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.team_layout, parent, false);
      viewHolder = new TeamViewHolder(itemView, teams, 0, apiService);
    }
    return viewHolder;
  }

  public void bindItemHolder(ClickableViewHolder viewHolder, int position) {
    viewHolder.position = position;
    if (viewHolder instanceof TeamViewHolder) {
      TeamViewHolder teamViewHolder = (TeamViewHolder) viewHolder;
      // The team is looked up by the holder's adapter position, and the binding is flushed at once
      // so the row shows it before it is drawn.
      Team team = teams.get(viewHolder.getAdapterPosition());
      teamViewHolder.getBinding().setVariable(9, team);
      teamViewHolder.getBinding().executePendingBindings();
    }
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    // Registering here and removing in onDetachedFromRecyclerView ties list listening to
    // attachment, so a detached adapter gets no list changes.
    teams.addOnListChangedCallback(listChangeCallback);
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    teams.removeOnListChangedCallback(listChangeCallback);
    super.onDetachedFromRecyclerView(recyclerView);
  }


  @Override
  public int getItemCount() {
    // The extra one is the footer, so an empty list still yields one row.
    return 1 + teams.size();
  }


  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItemHolder((ClickableViewHolder) holder, position);

  }
}
