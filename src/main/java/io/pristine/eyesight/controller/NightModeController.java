/*
 * Applies the day/night preference across the app. The constructor registers for activity
 * lifecycle events and default shared-preference changes. AppCompatActivities are tracked from
 * their creation until destroyed. A change to "day_night_mode" sets AppCompatDelegate's default
 * night mode and then recreates every tracked activity so it takes the new mode.
 */
package io.pristine.eyesight.controller;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import io.pristine.eyesight.R;

import java.util.ArrayList;
import java.util.List;

public class NightModeController implements Application.ActivityLifecycleCallbacks, SharedPreferences.OnSharedPreferenceChangeListener {

    private Application application;

    public NightModeController(Application application) {
        this.application = application;
        // Only activities created after this registration are tracked.
        application.registerActivityLifecycleCallbacks(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Filled in onActivityCreated and emptied in onActivityDestroyed, AppCompatActivity instances
     * only.
     */
    private final List<AppCompatActivity> activeActivities = new ArrayList<>();

    @Override public void onActivityCreated(Activity activity, Bundle bundle) {
        if ( activity instanceof AppCompatActivity ) {
            activeActivities.add((AppCompatActivity) activity);
        }
    }

    @Override public void onActivityStarted(Activity activity) {
    }

    @Override public void onActivityResumed(Activity activity) {
    }

    @Override public void onActivityPaused(Activity activity) {
    }

    @Override public void onActivityStopped(Activity activity) {
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override public void onActivityDestroyed(Activity activity) {
        if ( activity instanceof AppCompatActivity ) {
            activeActivities.remove(activity);
        }
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("day_night_mode".equals(key)) {
            String[] options = application.getResources().getStringArray(R.array.night_mode_options);
            // The options array needs at least two entries, and a missing value defaults to
            // options[0]. options[1] gives night, options[0] gives day, and any other stored
            // value, such as options[2], gives auto.
            String value = prefs.getString("day_night_mode", options[0]);
            if (value.equals(options[1])) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else if (value.equals(options[0])) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
            }
            // Recreating makes each open activity apply the new default mode.
            for (Activity currentActivity : activeActivities) {
                currentActivity.recreate();
            }
        }
    }
}
