/*
 * Checks the connection status while the server goes away and comes back. The test stops the
 * server, reads the retry countdown, times the next session attempt against it, then restarts the
 * server and expects the ready status without a poor-network state on the way. A callback on the
 * service's state records when an attempt starts and whether poor network appears after the
 * restart.
 */
package io.pristine.eyesight;

import android.app.NotificationManager;
import android.content.Context;
import android.databinding.Observable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.presentation.contacts.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 and 3: a stored token signs in; the connection state follows the socket as it drops and
 * comes back, and the retry countdown ends no later than the next attempt.
 */
public class ConnectionTest extends AppTest {

    @Test
    public void connectionStateFollowsTheSocket() throws Exception {
        Device device = signedIn("alice@example.com", HomeActivity.class);
        EyeSightApiService service = device.service(EyeSightApiService.class);
        device.until("live", 10000, () -> "Ready for call".equals(service.statusText.get()));
        assertEquals("Ready for call", notification());
        AtomicLong attempt = new AtomicLong();
        AtomicBoolean back = new AtomicBoolean(), poor = new AtomicBoolean();
        service.state.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                if (service.state.get() == EyeSightApiService.ConnectionState.CREATING_SESSION) {
                    attempt.set(System.currentTimeMillis());
                }
                if (back.get() && service.state.get() == EyeSightApiService.ConnectionState.POOR_NETWORK) {
                    poor.set(true);
                }
            }
        });
        server.stop();
        // Only a countdown of 3 s or more is read, leaving time to reset the attempt time before
        // the attempt comes.
        device.until("a countdown of 3s or more", 30000, () -> String.valueOf(service.statusText.get()).matches("Reconnecting in ([3-9]|\\d\\d)s"));
        // Due time of the next attempt: the digits of Reconnecting in 5s, for example, give now
        // plus 5000 ms.
        long shown = System.currentTimeMillis() + 1000 * Long.parseLong(service.statusText.get().replaceAll("\\D", ""));
        attempt.set(0);
        device.until("next attempt", 40000, () -> attempt.get() > 0);
        // Passes when the attempt comes no more than 300 ms before the shown countdown ends; any
        // later is fine.
        assertTrue("attempt " + (shown - attempt.get()) + " ms before the countdown ended", attempt.get() > shown - 300);
        // Set before the restart, so only a poor-network state during reconnection counts.
        back.set(true);
        server.start();
        device.until("live again", 60000, () -> "Ready for call".equals(service.statusText.get()));
        assertEquals("Ready for call", notification());
        // Two more seconds let a late poor-network change show before the check.
        device.run(2000);
        assertFalse("poor network on connecting", poor.get());
    }

    /**
     * Reads the text of notification 1337; String.valueOf turns a missing text into the string
     * null, so the assertion fails on it instead of throwing.
     */
    private static String notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return String.valueOf(shadowOf(manager).getNotification(1337).extras.getCharSequence("android.text"));
    }
}
