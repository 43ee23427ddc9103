/*
 * Signs in as a guest from a token saved before launch and checks that the guest home shows the
 * inviter's status row and the expiry in whole hours.
 */
package io.pristine.eyesight;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import io.pristine.eyesight.api.model.Token;
import io.pristine.eyesight.presentation.EyeSightMainActivity;
import io.pristine.eyesight.presentation.guests.GuestHomeActivity;
import server.StandInServer;

import static org.junit.Assert.assertTrue;

/** The guest's home shows the status of the user who invited them and the hours until the guest account expires. */
public class GuestHomeTest extends AppTest {

    @Test
    public void guestHomeShowsTheInviterAndTheExpiry() throws Exception {
        AppRun.signIn(url, null, true);
        // Saved before launch so start-up finds it; the test expects 5 * 3600 + 600 to read as 5
        // hours.
        new Token(StandInServer.token(url, "gina@example.com", 5 * 3600 + 600)).save(RuntimeEnvironment.getApplication());
        Device device = new Device().launch(EyeSightMainActivity.class);
        device.until("guest home", 30000, () -> device.current() instanceof GuestHomeActivity);
        assertTrue(device.texts().containsAll(Arrays.asList("Alice Moreno\nOffline", "Guest account expires in 5 hours")));
    }
}
