/*
 * Sets up a plain toolbar with up navigation and the guests title. attach installs the app_bar
 * toolbar as the support action bar. The only menu action is home, which finishes the activity. No
 * menu items are created, and detach does nothing.
 */
package io.pristine.eyesight.controller;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.service.EyeSightApiService;

public class ToolbarController implements MenuListener {
    @Override
    public boolean onCreateMenu(Activity activity, EyeSightApiService service, Menu menu) {
        // Adds no items to the menu.
        return false;
    }

    @Override
    public boolean onMenuItemSelected(Activity activity, EyeSightApiService service, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation just closes this activity.
                activity.finish();
                break;
            default:
                // Other items are left to the caller.
                return false;
        }
        return true;
    }

    @Override
    public void attach(Activity activity, EyeSightApiService service) {
        Toolbar toolbar = activity.findViewById(R.id.app_bar);
        ( (AppCompatActivity)activity).setSupportActionBar(toolbar);
        ActionBar ab = ((AppCompatActivity)activity).getSupportActionBar();
        if ( ab != null) {
            ab.setDisplayUseLogoEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.guests);
        }
    }

    @Override
    public void detach(Activity activity, EyeSightApiService service) {
    }
}
