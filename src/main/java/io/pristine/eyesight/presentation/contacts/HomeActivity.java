/*
 * The home screen lists the user's teams from the live client through TeamAdapter, with an alerts
 * bottom sheet, an alert header controller and a battery-optimization prompt. onCreate builds the
 * layout, attaches the menu, header and navigation controllers, and asks for camera, audio and
 * storage permissions. onResume attaches the prompt each time. A static binding adapter lets
 * layouts set a left drawable from a vector resource id.
 */
package io.pristine.eyesight.presentation.contacts;

import android.Manifest;
import android.databinding.BindingAdapter;
import android.databinding.DataBindingUtil;
import android.databinding.ObservableList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.Team;
import io.pristine.eyesight.api.presentation.SessionAppCompatActivity;
import io.pristine.eyesight.controller.AlertButtonController;
import io.pristine.eyesight.controller.Attachable;
import io.pristine.eyesight.controller.BatteryOptimizationPrompt;
import io.pristine.eyesight.controller.BottomSheetController;
import io.pristine.eyesight.controller.HomeMenuController;
import io.pristine.eyesight.controller.LifecycleListener;
import io.pristine.eyesight.controller.MenuListener;
import io.pristine.eyesight.databinding.ActivityHomeBinding;
import io.pristine.eyesight.presentation.adapter.TeamAdapter;
import io.pristine.eyesight.presentation.utils.ListDividerDecoration;
import io.pristine.eyesight.presentation.view.EmptyCompatRecyclerView;

/**
 * HomeActivity.java
 * <p>
 * Shows the home screen and sets the list adapter for the team list
 */
public class HomeActivity extends SessionAppCompatActivity {


  /**
   * Package-private, so other classes in this package can reach the list and its adapter.
   */
  EmptyCompatRecyclerView recyclerView;
  TeamAdapter adapter;
  private MenuListener optionsMenuBehavior = new HomeMenuController();
  private LifecycleListener headerBehavior;
  private ActivityHomeBinding binding;
  private Attachable resumeBehavior;
  private LifecycleListener navigationBehavior;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FileLogger.info("[HOME]", "Launch Home Activity");
    binding = DataBindingUtil.setContentView(this, R.layout.activity_home);
    binding.networkIssuesHeader.setService(apiService);
    navigationBehavior = new AlertButtonController(binding.contactsHeader.root, binding.contactsHeader.cancelButton);
    recyclerView = binding.recyclerView;

    ObservableList<Team> teams = apiService.getLiveClient().getTeams();
    // TeamAdapter sorts this shared list by name in place when it is constructed.
    adapter = new TeamAdapter(teams, apiService);
    recyclerView.setAdapter(adapter);
    recyclerView.setEmptyViewEnabled(true);
    recyclerView.addItemDecoration(new ListDividerDecoration(this));

    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    binding.recyclerView.setLayoutManager(layoutManager);


    headerBehavior = new BottomSheetController(binding.bottomSheetAlerts.recyclerView, binding.bottomSheetAlerts.scrollView,
        binding.bottomSheetAlerts.emptyState, binding.bottomSheetAlerts.alertHeaderFrame);
    optionsMenuBehavior.attach(this, apiService);
    headerBehavior.attach(this, apiService);
    navigationBehavior.attach(this, apiService);
    View rootView = findViewById(android.R.id.content);
    resumeBehavior = new BatteryOptimizationPrompt(rootView);


    // Requested on every onCreate; request code 1 is what the result callback receives to tell
    // this request apart.
    String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    ActivityCompat.requestPermissions(this, permissions, 1);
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
    // Falls back to the base class only when the controller does not handle the item.
    return optionsMenuBehavior.onMenuItemSelected(this, apiService, item) ||
        super.onOptionsItemSelected(item);
  }

  @Override
  protected void onDestroy() {
    // super.onDestroy runs before the navigation controller is detached.
    super.onDestroy();
    navigationBehavior.detach(this, apiService);
  }


  /**
   * Data binding applies this wherever a layout sets android:drawableLeft to an int;
   * VectorDrawableCompat loads the resource so that vector drawables work through the support
   * library, themed by the view's context.
   */
  @BindingAdapter("android:drawableLeft")
  public static void setDrawableLeft(TextView view, int drawableResId) {
    VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(view.getResources(), drawableResId, view.getContext().getTheme());
    Drawable[] drawables = view.getCompoundDrawables();
    // getCompoundDrawables returns left, top, right and bottom in that order, so indexes 1 to 3
    // keep the existing drawables and only the left one changes.
    view.setCompoundDrawablesWithIntrinsicBounds(vectorDrawableCompat, drawables[1], drawables[2], drawables[3]);
  }


}
