package io.pristine.eyesight;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

import io.pristine.eyesight.presentation.guests.GuestHomeActivity;

/**
 * Job 1: sign in on the sign-in screen; a refused email gets a new sign-in screen, where the
 * launcher opens the home screen of the user's role.
 */
public class SignInTest extends AppTest {

    @Test
    public void signInAfterARefusedEmailOpensTheHomeOfTheRole() throws Exception {
        Device device = launch(null);
        for (String email : new String[] {"zoe.quinn@example.net", "gina@example.com"}) {
            device.step().until("sign-in screen", 10000, () -> device.current() instanceof com.auth0.lock.LockActivity);
            ((EditText) Device.find(device.current(), EditText.class)).setText(email);
            Device.find(device.current(), Button.class).performClick();
        }
        device.until("guest home", 30000, () -> device.current() instanceof GuestHomeActivity);
    }
}
