/*
 * Lists guest contacts from the live client and opens the invite screen on the invite action.
 * onCreate wires the bottom sheet and toolbar controllers and fills the recycler view with a
 * ContactsAdapter. The battery prompt is attached on every resume.
 */
package io.pristine.eyesight.presentation.guests;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MenuItem;
import android.view.View;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.presentation.SessionAppCompatActivity;
import io.pristine.eyesight.controller.Attachable;
import io.pristine.eyesight.controller.BatteryOptimizationPrompt;
import io.pristine.eyesight.controller.BottomSheetController;
import io.pristine.eyesight.controller.LifecycleListener;
import io.pristine.eyesight.controller.MenuListener;
import io.pristine.eyesight.controller.ToolbarController;
import io.pristine.eyesight.databinding.ActivityGuestContactsBinding;
import io.pristine.eyesight.presentation.adapter.ContactsAdapter;
import io.pristine.eyesight.presentation.utils.ListDividerDecoration;

/**
 * GuestsContactsActivity.java
 * <p>
 * Lists the guest contacts and lets the user invite a new guest.
 */
public class GuestsContactsActivity extends SessionAppCompatActivity {

  private MenuListener optionsMenuBehavior = new ToolbarController();
  private LifecycleListener headerBehavior;
  private Attachable resumeBehavior;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActivityGuestContactsBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_guest_contacts);
    // Hands this activity to the layout's binding so the layout can refer to its methods.
    binding.setActivity(this);
    setSupportActionBar(binding.toolbar);

    headerBehavior = new BottomSheetController(binding.bottomSheetAlerts.recyclerView, binding.bottomSheetAlerts.scrollView,
        binding.bottomSheetAlerts.emptyState, binding.bottomSheetAlerts.alertHeaderFrame);
    optionsMenuBehavior.attach(this, apiService);
    headerBehavior.attach(this, apiService);

    View rootView = findViewById(android.R.id.content);
    resumeBehavior = new BatteryOptimizationPrompt(rootView);

    ContactsAdapter adapter = new ContactsAdapter(R.layout.contact, apiService.getLiveClient().getGuestClients(), apiService);
    binding.recyclerView.setEmptyViewEnabled(true);
    // The title view doubles as the empty view, shown in place of an empty guest list.
    binding.recyclerView.setEmptyView(binding.title);
    binding.recyclerView.setAdapter(adapter);
    binding.recyclerView.addItemDecoration(new ListDividerDecoration(this));
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    binding.recyclerView.setLayoutManager(layoutManager);

  }

  /**
   * Takes the clicked View, as click handlers do, and opens InviteGuestActivity on top of this
   * screen.
   */
  public void onClickedInviteGuest(View view) {
    startActivity(new Intent(this, InviteGuestActivity.class));

  }

  @Override
  protected void onResume() {
    super.onResume();
    // Attaching on each resume lets the prompt run every time the screen comes back.
    resumeBehavior.attach(this, apiService);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns the controller's result alone; items it does not handle are not passed to the base
    // class.
    return optionsMenuBehavior.onMenuItemSelected(this, apiService, item);
  }

}
