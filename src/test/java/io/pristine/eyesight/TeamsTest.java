/*
 * Signs in and waits for the guests footer. It checks that the first three texts are the two teams
 * in order followed by the footer. A team opens its member screen under that team's title, Back
 * returns home, and the footer opens the guest list.
 */
package io.pristine.eyesight;

import org.junit.Test;

import java.util.Arrays;

import io.pristine.eyesight.presentation.contacts.ContactsInTeamActivity;
import io.pristine.eyesight.presentation.contacts.HomeActivity;
import io.pristine.eyesight.presentation.guests.GuestsContactsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The home screen lists the teams by name with the guests footer; a team opens its members, the footer the guests. */
public class TeamsTest extends AppTest {

    @Test
    public void teamsOpenTheirMembersAndTheFooterTheGuests() throws Exception {
        Device device = signedIn("alice@example.com", HomeActivity.class);
        device.until("teams", 10000, () -> device.texts().contains("Guests"));
        // The teams come first and the footer directly after them.
        assertEquals(Arrays.asList("Field Engineers", "Support", "Guests"), device.texts().subList(0, 3));
        device.tap("Support").until("team", 10000, () -> device.current() instanceof ContactsInTeamActivity);
        assertEquals("Support", ((ContactsInTeamActivity) device.current()).getSupportActionBar().getTitle());
        // The row text is the name, a newline, then the presence.
        assertTrue(device.texts().contains("Bob Okafor\nOffline"));
        // Back from the team screen must return to the home screen.
        device.current().onBackPressed();
        device.until("home", 10000, () -> device.current() instanceof HomeActivity);
        device.tap("Guests").until("guests", 10000, () -> device.current() instanceof GuestsContactsActivity);
        assertTrue(device.texts().contains("Gina Guest\nOffline"));
    }
}
