/*
 * Signs in, chooses Sign out in the settings, and waits for both the sign-in screen and a stopped
 * service. Only then does a second user sign in on the same server, and that user must reach a
 * home screen of its own.
 */
package io.pristine.eyesight;

import android.widget.Button;
import android.widget.EditText;

import com.auth0.lock.LockActivity;

import org.junit.Test;

import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.presentation.contacts.HomeActivity;

/**
 * Signing out in the settings closes the signed-in screens, stops the service and ends on
 * the sign-in screen, where another user signs in on the same server.
 */
public class SignOutTest extends AppTest {

    @Test
    public void signOutEndsOnTheSignInScreen() throws Exception {
        Device device = signedIn("alice@example.com", HomeActivity.class);
        openSettings(device);
        clickPreference(device, "Sign out");
        device.until("sign-in screen", 20000, () -> device.current() instanceof LockActivity);
        // The second sign-in waits until no service is running, so it cannot reuse the old one.
        device.until("service stopped", 20000, () -> device.service(EyeSightApiService.class) == null);
        ((EditText) Device.find(device.current(), EditText.class)).setText("bob@example.com");
        Device.find(device.current(), Button.class).performClick();
        // "Managers" is a text only the second user's home shows, which tells the two home screens
        // apart.
        device.until("bob's home", 30000, () -> device.current() instanceof HomeActivity && device.texts().contains("Managers"));
    }
}
