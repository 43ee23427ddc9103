package io.pristine.eyesight;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.presentation.contacts.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 3: a stored token signs in; the connection state follows the socket as it drops and comes back. */
public class ConnectionTest extends AppTest {

    @Test
    public void connectionStateFollowsTheSocket() throws Exception {
        Device device = signedIn("alice@example.com", HomeActivity.class);
        EyeSightApiService service = device.service(EyeSightApiService.class);
        device.until("live", 10000, () -> "Ready for call".equals(service.statusText.get()));
        assertEquals("Ready for call", notification());
        server.stop();
        device.until("retry countdown", 20000, () -> String.valueOf(service.statusText.get()).startsWith("Reconnecting in"));
        server.start();
        device.until("live again", 60000, () -> "Ready for call".equals(service.statusText.get()));
        assertEquals("Ready for call", notification());
    }

    private static String notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return String.valueOf(shadowOf(manager).getNotification(1337).extras.getCharSequence("android.text"));
    }
}
