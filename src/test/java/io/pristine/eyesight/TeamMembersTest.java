/*
 * Starts a peer as a second user, signs in here and opens a team. It waits for the peer to show as
 * online and first, then sorts through the options menu and narrows with a search. The peer is
 * then closed, and its row must turn offline while the search still holds. members() reads the
 * rows from the screen texts.
 */
package io.pristine.eyesight;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.pristine.eyesight.presentation.contacts.ContactsInTeamActivity;
import io.pristine.eyesight.presentation.contacts.HomeActivity;

/** A team's members with their presence, available first; sort by name or availability; search narrows them, through presence changes. */
public class TeamMembersTest extends AppTest {

    @Test
    public void membersShowPresenceSortAndNarrow() throws Exception {
        // The peer gets 180 seconds to run, and try-with-resources destroys it even when a check
        // fails.
        try (Peer dave = new Peer(url, "dave@example.com", true, 180)) {
            Device device = signedIn("alice@example.com", HomeActivity.class);
            device.until("teams", 10000, () -> device.texts().contains("Field Engineers"));
            device.tap("Field Engineers").until("team", 10000, () -> device.current() instanceof ContactsInTeamActivity);
            List<String> available = Arrays.asList("Dave Restricted\nOnline", "Carol Lindqvist\nOffline");
            // Up to two minutes, since the peer starts a whole JVM and must sign in before it
            // shows as online.
            device.until("dave online, first", 120000, () -> members(device).equals(available));
            ContactsInTeamActivity team = (ContactsInTeamActivity) device.current();
            Menu menu = ((Toolbar) team.findViewById(R.id.app_bar)).getMenu();
            team.onOptionsItemSelected(menu.findItem(R.id.menu_sort_by_name));
            device.until("by name", 10000, () -> members(device).equals(Arrays.asList("Carol Lindqvist\nOffline", "Dave Restricted\nOnline")));
            team.onOptionsItemSelected(menu.findItem(R.id.menu_sort_by_availablility));
            device.until("by availability", 10000, () -> members(device).equals(available));
            ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("STRI", false);
            device.until("narrowed", 10000, () -> members(device).equals(Arrays.asList("Dave Restricted\nOnline")));
            // Destroys the peer process. The team screen then has a minute to see the peer go
            // offline.
            dave.close();
            device.until("narrowed while dave goes offline", 60000, () -> members(device).equals(Arrays.asList("Dave Restricted\nOffline")));
        }
    }

    /** The member rows shown: name and presence. */
    private static List<String> members(Device device) {
        List<String> members = new ArrayList<>();
        for (String text : device.texts()) {
            if (text.contains("\n")) members.add(text);
        }
        return members;
    }
}
