package io.pristine.eyesight;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

import io.pristine.eyesight.presentation.guests.GuestHomeActivity;

/** Job 1: sign in on the sign-in screen; the launcher opens the home screen of the user's role. */
public class SignInTest extends AppTest {

    @Test
    public void signInScreenOpensTheHomeOfTheRole() throws Exception {
        Device device = launch(null);
        device.until("sign-in screen", 10000, () -> device.current() instanceof com.auth0.lock.LockActivity);
        ((EditText) Device.find(device.current(), EditText.class)).setText("gina@example.com");
        Device.find(device.current(), Button.class).performClick();
        device.until("guest home", 30000, () -> device.current() instanceof GuestHomeActivity);
    }
}
