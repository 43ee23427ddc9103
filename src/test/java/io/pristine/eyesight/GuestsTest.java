/*
 * Invites a guest from the guests list: it opens the Guests team and taps Enable on its prompt,
 * then fills the invite form with a padded name and a malformed email and checks the refusal on
 * screen. It retries with a padded valid email, then waits for the confirmation and a single new
 * row. Last, it looks for the trimmed email among the live client's clients.
 */
package io.pristine.eyesight;

import android.support.design.widget.FloatingActionButton;
import android.widget.EditText;

import org.junit.Test;

import java.util.Collections;

import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.presentation.contacts.HomeActivity;
import io.pristine.eyesight.presentation.guests.GuestsContactsActivity;
import io.pristine.eyesight.presentation.guests.InviteGuestActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The guests are listed; a guest is invited by email and name, sent trimmed, a malformed email refused on screen; the result shows. */
public class GuestsTest extends AppTest {

    @Test
    public void aGuestInvitedByEmailJoinsTheList() throws Exception {
        Device device = signedIn("alice@example.com", HomeActivity.class);
        device.until("teams", 10000, () -> device.texts().contains("Guests"));
        device.tap("Guests").until("guests, prompt", 10000, () -> device.texts().contains("Gina Guest\nOffline") && device.texts().contains("Enable")).tap("Enable");
        Device.find(device.current(), FloatingActionButton.class).performClick();
        device.until("invite screen", 10000, () -> device.current() instanceof InviteGuestActivity);
        InviteGuestActivity invite = (InviteGuestActivity) device.current();
        ((EditText) invite.findViewById(R.id.edit_text_name)).setText(" Nina Guest ");
        ((EditText) invite.findViewById(R.id.edit_text_email)).setText("nina@example");
        device.tap("Send invite");
        assertTrue(device.current() == invite && device.texts().contains("Enter a valid email address"));
        ((EditText) invite.findViewById(R.id.edit_text_email)).setText(" nina@example.com ");
        device.tap("Send invite").until("guests again", 10000, () -> device.current() instanceof GuestsContactsActivity);
        device.until("invite sent, guest listed", 30000, () -> device.texts().contains("Invite sent.") && device.texts().contains("Nina Guest\nOffline"));
        // Two more seconds, then exactly one row: a second row for the same guest appearing later
        // would fail the count.
        device.run(2000);
        assertEquals(1, Collections.frequency(device.texts(), "Nina Guest\nOffline"));
        assertTrue(device.service(EyeSightApiService.class).getLiveClient().getClientMap().values().stream().anyMatch(c -> "nina@example.com".equals(c.email.get())));
    }
}
