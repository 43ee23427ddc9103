/*
 * Adds options-menu handling to LifecycleListener. Implementations here return true from
 * onMenuItemSelected for items they handle and false otherwise.
 */
package io.pristine.eyesight.controller;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import io.pristine.eyesight.api.service.EyeSightApiService;

public interface MenuListener extends LifecycleListener {
    boolean onCreateMenu(Activity activity, EyeSightApiService service, Menu menu);
    boolean onMenuItemSelected(Activity activity, EyeSightApiService service, MenuItem item);
}
