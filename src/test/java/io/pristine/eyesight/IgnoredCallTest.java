/*
 * Has the peer call this device and leaves the call unanswered. The test waits for the peer's home
 * and sends it taps to open Support and call this user. It checks the ringing notification's
 * actions and opens its full-screen intent as the system would. Then it waits for the ringing, the
 * call service and the call screens on both sides to end.
 */
package io.pristine.eyesight;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import io.pristine.eyesight.api.service.CallService;
import io.pristine.eyesight.presentation.IncomingCallActivity;
import io.pristine.eyesight.presentation.contacts.HomeActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A call nobody answers: bob taps alice in Support; alice's phone rings (the incoming-call
 * notification with Accept and Ignore, whose full-screen intent shows IncomingCallActivity); when
 * nobody answers, the ringing stops on alice's side and bob's call screen ends.
 */
public class IgnoredCallTest extends AppTest {

    @Test
    public void unansweredCallStopsRingingOnBothSides() throws Exception {
        try (Peer bob = new Peer(url, "bob@example.com", true, 120)) {
            Device device = signedIn("alice@example.com", HomeActivity.class);
            device.until("bob's home", 60000, () -> bob.shows("HomeActivity [Field Engineers"));
            bob.send("tap Support");
            // Peer commands and checks write the line break as the two characters backslash n,
            // unlike the real newline that device.texts returns.
            device.until("alice online on bob's side", 60000, () -> bob.shows("Alice Moreno\\nOnline"));
            bob.send("tap Alice Moreno\\nOnline");
            device.until("ringing", 30000, () -> ringing() != null);
            device.until("bob calling", 30000, () -> bob.shows("CallActivity [", "Alice Moreno"));
            Notification ringing = ringing();
            assertEquals("Accept", ringing.actions[0].title);
            assertEquals("Ignore", ringing.actions[1].title);
            // Sending the full-screen intent makes the app start IncomingCallActivity, which the
            // next steps push onto the stack.
            ringing.fullScreenIntent.send();
            device.until("incoming call screen", 10000, () -> device.current() instanceof IncomingCallActivity);
            assertTrue(device.texts().containsAll(Arrays.asList("Bob Okafor", "Decline", "Accept")));

            // Nothing is tapped: the call must end by itself, clearing the notification, stopping
            // CallService and returning to the home screen.
            device.until("ringing stopped", 30000, () -> ringing() == null && device.service(CallService.class) == null
                    && device.current() instanceof HomeActivity);
            device.until("bob's call screen ended", 30000, () -> bob.shows("ContactsInTeamActivity"));
        }
    }

    /** The incoming-call notification shown, or null. */
    private static Notification ringing() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.fullScreenIntent != null) {
                return notification;
            }
        }
        return null;
    }
}
