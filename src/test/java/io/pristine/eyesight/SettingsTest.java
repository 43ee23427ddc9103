/*
 * Signs in, opens settings from the avatar menu and picks night mode in the mode dialog. It then
 * checks the summary text, AppCompat's default night mode and the uiMode of the screen now
 * current.
 */
package io.pristine.eyesight;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.support.v7.app.AppCompatDelegate;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import io.pristine.eyesight.presentation.contacts.HomeActivity;

import static org.junit.Assert.assertEquals;

/** The settings open from the avatar menu; night mode chosen there applies to the app and its open screens. */
public class SettingsTest extends AppTest {

    @Test
    public void nightModeChosenInSettingsApplies() throws Exception {
        Device device = signedIn("alice@example.com", HomeActivity.class);
        openSettings(device);
        clickPreference(device, "Day or night mode");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // "Night"
        device.until("night summary", 10000, () -> device.texts().contains("Night"));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The mask keeps only the night bits of uiMode.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, device.current().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }
}
