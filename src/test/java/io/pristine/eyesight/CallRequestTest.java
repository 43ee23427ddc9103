/*
 * Drives a call request from the team screen against a second signed-in peer: the test opens the
 * Support team and waits for the peer to show no requests. It then raises the request through the
 * toolbar's alert button and its confirmation dialog and watches both sides show it. Finally it
 * withdraws the request with the same button and waits for both sides to clear.
 */
package io.pristine.eyesight;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;

import io.pristine.eyesight.presentation.contacts.ContactsInTeamActivity;
import io.pristine.eyesight.presentation.contacts.HomeActivity;

import static org.junit.Assert.assertFalse;

/**
 * Jobs 6 and 7: alice asks Support for a call with the toolbar's alert button; bob, signed in on
 * another device, sees her request in his alerts sheet until she withdraws it with the same button.
 */
public class CallRequestTest extends AppTest {

    @Test
    public void aRequestShowsInTheTeamsAlertsUntilWithdrawn() throws Exception {
        try (Peer bob = new Peer(url, "bob@example.com", true, 180)) {
            Device device = signedIn("alice@example.com", HomeActivity.class);
            device.until("teams", 10000, () -> device.texts().contains("Support"));
            device.tap("Support").until("team", 10000, () -> device.current() instanceof ContactsInTeamActivity);
            ContactsInTeamActivity team = (ContactsInTeamActivity) device.current();
            // Waiting for the peer's empty count first makes the later one-request check a real
            // change rather than a leftover.
            device.until("bob signed in", 120000, () -> bob.shows("0 call requests"));
            alertButton(team).performClick();
            // The dialog is looked up anew on every poll, since its fragment exists only once the
            // click has been handled; dialog returns null until then.
            device.until("request dialog", 10000, () -> dialog(team) != null && dialog(team).isShowing());
            dialog(team).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The activated state of the alert button is what marks the user's own pending
            // request.
            device.until("own request shown", 20000, () -> device.texts().contains("Cancel call request") && alertButton(team).isActivated());
            device.until("bob sees the request", 60000, () -> bob.shows("1 call request", "Alice Moreno"));
            alertButton(team).performClick();
            device.until("own request gone", 20000, () -> !device.texts().contains("Cancel call request"));
            device.until("bob's row gone", 60000, () -> bob.shows("0 call requests"));
            assertFalse(bob.shows("Alice Moreno"));
        }
    }

    /**
     * Uses the menu item's action view, so performClick reaches the view the user actually taps.
     */
    private static View alertButton(ContactsInTeamActivity team) {
        return ((Toolbar) team.findViewById(R.id.app_bar)).getMenu().findItem(R.id.action_alert).getActionView();
    }

    private static AlertDialog dialog(ContactsInTeamActivity team) {
        DialogFragment fragment = (DialogFragment) team.getSupportFragmentManager().findFragmentByTag("alert_dialog");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }
}
