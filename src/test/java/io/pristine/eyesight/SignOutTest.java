package io.pristine.eyesight;

import org.junit.Test;

import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.presentation.contacts.HomeActivity;

/** Job 11: signing out in the settings closes the signed-in screens and stops the service. */
public class SignOutTest extends AppTest {

    @Test
    public void signOutClosesTheSignedInScreens() throws Exception {
        Device device = signedIn("alice@example.com", HomeActivity.class);
        openSettings(device);
        clickPreference(device, "Sign out");
        device.until("signed out", 20000, () -> device.current() == null);
        device.until("service stopped", 20000, () -> device.service(EyeSightApiService.class) == null);
    }
}
