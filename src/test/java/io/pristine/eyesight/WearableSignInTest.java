/*
 * Starts the api service directly with the extras a launch would give it, but with a null ID token
 * and wearable user info. It then waits until the service is live and checks which user it signed
 * in.
 */
package io.pristine.eyesight;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import io.pristine.eyesight.api.service.EyeSightApiService;
import server.StandInServer;

import static org.junit.Assert.assertEquals;

/** A start without an ID token signs in with the wearable admin credentials (POST /users/authenticateWearable). */
public class WearableSignInTest extends AppTest {

    @Test
    public void adminCredentialsSignTheWearableUserIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is started on its own, with no activity in front of it.
        Device device = new Device().start(() -> app.startService(new Intent(app, EyeSightApiService.class)
                .putExtra("URL to connect rest api", url)
                .putExtra("URL to connect ws api", url.replace("http", "ws") + "/?sessionId=")
                // the key without a token, as start(...) puts it for a null token
                .putExtra("ID Token to connect to rest api", (String) null)
                .putExtra("mobile or glass", "api15Production")
                .putExtra("product build", "EyeSight")
                .putExtra("Build.Version.RELEASE from app", "15")
                .putExtra("Wearable user info to connect to rest api", "{\"role\":\"user\",\"name\":\"bob@example.com\",\"adminAuthToken\":\""
                        + StandInServer.token(url, "alice@example.com", 3600) + "\"}")));
        // The service is checked for null first, because it may not exist yet when the wait
        // begins.
        device.until("live", 30000, () -> device.service(EyeSightApiService.class) != null
                && "Ready for call".equals(device.service(EyeSightApiService.class).statusText.get()));
        assertEquals("u-bob", device.service(EyeSightApiService.class).getLiveClient().getSelfClient().get().userId);
    }
}
