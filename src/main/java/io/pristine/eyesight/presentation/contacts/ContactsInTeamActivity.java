/*
 * Lists the contacts of a single team, whose id comes from the launching intent, and lets a search
 * query narrow that list. onCreate wires the toolbar, the alerts bottom sheet and the alert header
 * to controllers and attaches them. The battery prompt is attached again on every resume. Query
 * callbacks ask the live client to re-filter by team and text, and the adapter shows whatever list
 * the live client returned for that team.
 */
package io.pristine.eyesight.presentation.contacts;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.presentation.SessionAppCompatActivity;
import io.pristine.eyesight.controller.AlertButtonController;
import io.pristine.eyesight.controller.Attachable;
import io.pristine.eyesight.controller.BatteryOptimizationPrompt;
import io.pristine.eyesight.controller.BottomSheetController;
import io.pristine.eyesight.controller.ContactsToolbarController;
import io.pristine.eyesight.controller.LifecycleListener;
import io.pristine.eyesight.controller.MenuListener;
import io.pristine.eyesight.databinding.ActivityContactsInTeamBinding;
import io.pristine.eyesight.presentation.adapter.ContactsAdapter;
import io.pristine.eyesight.presentation.utils.ListDividerDecoration;

/**
 * ContactsInTeamActivity.java
 * <p>
 * The activity is responsible for displaying members in a team
 */
public class ContactsInTeamActivity extends SessionAppCompatActivity implements SearchView.OnQueryTextListener {


  private MenuListener optionsMenuBehavior;
  private LifecycleListener headerBehavior;
  private LifecycleListener footerBehavior;
  private Attachable resumeBehavior;
  /**
   * Kept so that each query is filtered within the same team.
   */
  private String teamId;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityContactsInTeamBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_contacts_in_team);
    binding.networkIssuesHeader.setService(apiService);
    optionsMenuBehavior = new ContactsToolbarController(binding.toolbar);
    headerBehavior = new BottomSheetController(binding.alertsSheet.recyclerView, binding.alertsSheet.scrollView,
        binding.alertsSheet.emptyState, binding.alertsSheet.alertHeaderFrame);
    footerBehavior = new AlertButtonController(binding.contactsHeader.root, binding.contactsHeader.cancelButton);

    // getStringExtra returns null when the launching intent has no extra under this key.
    teamId = getIntent().getStringExtra("Team ID to filter for");
    ContactsAdapter adapter = new ContactsAdapter(R.layout.contact, apiService.getLiveClient().getClientsByTeam(teamId), apiService);
    // When the live client's list is empty, the recycler view shows the empty view instead.
    binding.recyclerView.setEmptyViewEnabled(true);
    binding.recyclerView.setEmptyView(binding.emptyView);
    binding.recyclerView.setAdapter(adapter);
    binding.recyclerView.addItemDecoration(new ListDividerDecoration(this));
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    binding.recyclerView.setLayoutManager(layoutManager);


    optionsMenuBehavior.attach(this, apiService);
    headerBehavior.attach(this, apiService);
    footerBehavior.attach(this, apiService);
    View rootView = findViewById(android.R.id.content);
    // Created once here but attached in onResume, so the prompt runs again each time the screen
    // comes back to the foreground.
    resumeBehavior = new BatteryOptimizationPrompt(rootView);

  }

  @Override
  protected void onResume() {
    super.onResume();
    resumeBehavior.attach(this, apiService);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return optionsMenuBehavior.onCreateMenu(this, apiService, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The base class handles the item only when the controller returns false.
    return optionsMenuBehavior.onMenuItemSelected(this, apiService, item) ||
        super.onOptionsItemSelected(item);
  }


  @Override
  protected void onDestroy() {

    // The header and footer controllers are detached before super.onDestroy, the reverse of
    // attaching them in onCreate.
    headerBehavior.detach(this, apiService);
    footerBehavior.detach(this, apiService);

    super.onDestroy();
  }


  @Override
  public boolean onQueryTextSubmit(String query) {
    // Both submit and each text change re-filter; returning true marks the query event as handled.
    apiService.getLiveClient().filterClients(teamId, query);
    return true;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    apiService.getLiveClient().filterClients(teamId, newText);
    return true;
  }
}
