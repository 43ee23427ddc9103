/*
 * Hosts the settings screen. The activity sets up the layout and toolbar, then places a
 * PreferenceFragment that inflates the entries from R.xml.settings into main_content_view. The
 * only entry with code attached is sign_out, which passes the activity to
 * EyeSightApiService.signOut. The other preferences are persisted by the preference framework in
 * the default shared preferences.
 */
package io.pristine.eyesight.presentation.settings;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.presentation.SessionAppCompatActivity;
import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.databinding.ActivitySettingsBinding;

/**
 * The user's settings: day or night mode, asking before answering, the post-call survey, and
 * signing out.
 */
public class SettingsActivity extends SessionAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitySettingsBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_settings);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After a configuration change the fragment manager restores the existing fragment. Adding
        // one only on a fresh start avoids two stacked copies.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.main_content_view, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow just finishes this screen, returning to whichever activity opened
        // it.
        finish();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            // findPreference returns null when the XML has no sign_out key, so that key must stay
            // in settings.xml. Returning true marks the click as handled.
            findPreference("sign_out").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {
                    EyeSightApiService.signOut(getActivity());
                    return true;
                }
            });
        }
    }
}
