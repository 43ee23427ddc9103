/*
 * The home screen of a guest account shows the status of the client who referred the guest and an
 * expiry text for the guest account. onCreate finds the referrer through the own client's
 * referrerId, watches the referrer's platform icon, and redraws the status line on the UI thread
 * whenever the icon changes. onResume refreshes the battery prompt and the guest controller, and
 * builds the expiry text from the session token. The property callback is added in onCreate and
 * removed in onDestroy, so the two calls must stay paired.
 */
package io.pristine.eyesight.presentation.guests;

import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Token;
import io.pristine.eyesight.api.presentation.SessionAppCompatActivity;
import io.pristine.eyesight.controller.AlertButtonController;
import io.pristine.eyesight.controller.Attachable;
import io.pristine.eyesight.controller.BatteryOptimizationPrompt;
import io.pristine.eyesight.controller.BottomSheetController;
import io.pristine.eyesight.controller.DetachingLifecycleListener;
import io.pristine.eyesight.controller.HomeMenuController;
import io.pristine.eyesight.controller.LifecycleListener;
import io.pristine.eyesight.databinding.ActivityHomeGuestBinding;

/**
 * GuestHomeActivity.java
 * <p>
 * Home screen of a guest account. Shows the status of the client that referred the guest and
 * when the guest account expires.
 */
public class GuestHomeActivity extends SessionAppCompatActivity {

  private HomeMenuController optionsMenuBehavior = new HomeMenuController();
  private LifecycleListener headerBehavior;
  private Attachable resumeBehavior;
  /**
   * Unlike the other controllers, this one is driven from onResume rather than attached in
   * onCreate.
   */
  private DetachingLifecycleListener guestBehavior = new DetachingLifecycleListener();
  private LifecycleListener navigationBehavior;
  private ActivityHomeGuestBinding binding;
  /**
   * Holds the client looked up by the own client's referrerId, not the own client.
   */
  private Client guest;
  private TextView statusView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    binding = DataBindingUtil.setContentView(this, R.layout.activity_home_guest);
    binding.networkIssuesHeader.setService(apiService);
    statusView = binding.statusText;

    setSupportActionBar(binding.toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayUseLogoEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(false);
    }

    navigationBehavior = new AlertButtonController(binding.contactsHeader.root, binding.contactsHeader.cancelButton);
    headerBehavior = new BottomSheetController(binding.bottomSheetAlerts.recyclerView, binding.bottomSheetAlerts.scrollView,
        binding.bottomSheetAlerts.emptyState, binding.bottomSheetAlerts.alertHeaderFrame);
    optionsMenuBehavior.attach(this, apiService);
    headerBehavior.attach(this, apiService);
    navigationBehavior.attach(this, apiService);


    Client clientSelf = apiService.getLiveClient().getSelfClient().get();
    String referrerId = clientSelf.referrerId;

    guest = apiService.getLiveClient().getClientMap().get(referrerId);
    guest.platformIcon.addOnPropertyChangedCallback(propertyCallback);
    // Calls the callback once by hand, with a null sender and property 0, so the status line is
    // drawn before any change arrives.
    propertyCallback.onPropertyChanged(null, 0);


    binding.setGuestAccount(guest);
    binding.executePendingBindings();
    View rootView = findViewById(android.R.id.content);
    resumeBehavior = new BatteryOptimizationPrompt(rootView);


  }


  @Override
  protected void onResume() {
    super.onResume();
    resumeBehavior.attach(this, apiService);
    guestBehavior.onResume(this, apiService);
    Token token = apiService.getToken();
    token.hoursSinceExpiry();
    // The hours value becomes a string by concatenation and is inserted into the expiration string
    // resource.
    String guestAccountExp = getString(R.string.guest_account_expiration, "" + token.hoursSinceExpiry());
    binding.guestAccountExpiration.setText(guestAccountExp);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return optionsMenuBehavior.onCreateMenu(this, apiService, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return optionsMenuBehavior.onMenuItemSelected(this, apiService, item) ||
        super.onOptionsItemSelected(item);
  }

  @Override
  protected void onDestroy() {
    // Removed before super.onDestroy so the referrer's property no longer holds a callback into
    // this finished activity.
    guest.platformIcon.removeOnPropertyChangedCallback(propertyCallback);
    super.onDestroy();
    navigationBehavior.detach(this, apiService);
  }

  /**
   * Field initializers run during construction, before onCreate, so both objects exist when
   * onCreate registers and invokes this callback.
   */
  private Observable.OnPropertyChangedCallback propertyCallback = new Observable.OnPropertyChangedCallback() {
    @Override
    public void onPropertyChanged(Observable sender, int propertyId) {
      // runOnUiThread routes the update to the UI thread, and runs it at once when it is already
      // there.
      runOnUiThread(updateStatusTask);
    }
  };

  private Runnable updateStatusTask = new Runnable() {
    @Override
    public void run() {
      // Both icons are drawable resource ids, status on the left and platform on the right;
      // passing 0 for top and bottom leaves them empty.
      int leftCompoundDrawable = guest.statusIcon.get();
      int rightCompoundDrawable = guest.platformIcon.get();
      statusView.setCompoundDrawablesWithIntrinsicBounds(leftCompoundDrawable, 0, rightCompoundDrawable, 0);
    }
  };


}
