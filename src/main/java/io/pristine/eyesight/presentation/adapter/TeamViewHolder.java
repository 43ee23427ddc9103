/*
 * Holder for one team row. It attaches a data binding to its view once, at construction, and on a
 * tap opens ContactsInTeamActivity for the team at the row's current position. The team list is
 * shared with whoever created the holder and is read only when tapped.
 */
package io.pristine.eyesight.presentation.adapter;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.ObservableList;
import android.databinding.ViewDataBinding;
import android.view.View;

import io.pristine.eyesight.api.model.Team;
import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.presentation.contacts.ContactsInTeamActivity;

/**
 * A team row. A tap opens the team's members.
 */
public class TeamViewHolder extends ClickableViewHolder {
    private final ViewDataBinding binding;
    private final ObservableList<Team> teams;

    public TeamViewHolder(View itemView, ObservableList<Team> teams, int position, EyeSightApiService apiService) {
        super(itemView, position);
        this.teams = teams;
        // DataBindingUtil.bind attaches a binding to the already inflated view. getBinding exposes
        // it so callers can fill the row.
        binding = DataBindingUtil.bind(itemView);
    }

    public ViewDataBinding getBinding() {
        return binding;
    }

    @Override public void onClick(View v) {
        Team team = teams.get(position);
        Context context = v.getContext();
        Intent intent = new Intent(context, ContactsInTeamActivity.class);
        // The team's id and its current name go as extras. name is observable, so get() takes its
        // value at the moment of the tap.
        intent.putExtra("Team ID to filter for", team.id);
        intent.putExtra("team name key", team.name.get());
        context.startActivity(intent);
    }
}
