/*
 * One device enters three emails in turn on the sign-in screen. The first email is entered twice:
 * its first attempt must bring up a new sign-in screen. Before the second attempt the open screens
 * are finished and the launcher is started again, which must also show the sign-in screen. The
 * third email signs in and must reach the guest home.
 */
package io.pristine.eyesight;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

import io.pristine.eyesight.presentation.EyeSightMainActivity;
import io.pristine.eyesight.presentation.guests.GuestHomeActivity;

/**
 * Sign in on the sign-in screen; a refused email gets a new sign-in screen, and so does the
 * app opened again after the user left it there; the launcher opens the home screen of the user's
 * role.
 */
public class SignInTest extends AppTest {

    @Test
    public void signInAfterARefusedEmailOpensTheHomeOfTheRole() throws Exception {
        // No user is given, so the launcher starts with nobody signed in.
        Device device = launch(null);
        String[] emails = {"zoe.quinn@example.net", "zoe.quinn@example.net", "gina@example.com"};
        for (int i = 0; i < emails.length; i++) {
            String email = emails[i];
            device.step().until("sign-in screen", 10000, () -> device.current() instanceof com.auth0.lock.LockActivity);
            // On the second pass only: two screens are finished and the launcher is started fresh
            // before the email is typed again.
            if (i == 1) { // the refused sign-in's service stays known, with no user
                device.current().finish();
                device.step().current().finish();
                device.step().launch(EyeSightMainActivity.class).until("sign-in screen again", 10000, () -> device.current() instanceof com.auth0.lock.LockActivity);
            }
            ((EditText) Device.find(device.current(), EditText.class)).setText(email);
            Device.find(device.current(), Button.class).performClick();
        }
        device.until("guest home", 30000, () -> device.current() instanceof GuestHomeActivity);
    }
}
