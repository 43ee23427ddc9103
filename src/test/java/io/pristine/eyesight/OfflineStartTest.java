/*
 * Drives the launcher through two offline starts. Each start changes the active network through
 * Robolectric's connectivity shadow and then sends a connectivity broadcast. The first start is
 * closed while offline, and getting the network back must then start no api service. The second
 * start follows a stored sign-in and stays open, so getting the network back must carry it to the
 * home screen. network() always runs before the broadcast, so the new state is in place when the
 * broadcast goes out.
 */
package io.pristine.eyesight;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.presentation.EyeSightMainActivity;
import io.pristine.eyesight.presentation.contacts.HomeActivity;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Started offline, the launcher shows "No Internet Connection" with Settings and signs in
 * once the network returns; left while offline, it starts nothing when the network returns.
 */
public class OfflineStartTest extends AppTest {

    @Test
    public void signInWaitsForTheNetwork() throws Exception {
        network(NetworkInfo.State.DISCONNECTED);
        Device device = launch("alice@example.com");
        device.until("offline snackbar", 10000, () -> device.texts().containsAll(Arrays.asList("No Internet Connection", "Settings")));
        assertNull(device.service(EyeSightApiService.class));
        // The launcher is finished while still offline, so no screen is left to react when the
        // network returns.
        device.current().finish();
        device.step();
        network(NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Gives the device two seconds after the broadcast, so a start it would cause has time to
        // appear before the null check.
        device.run(2000);
        assertNull(device.service(EyeSightApiService.class));

        network(NetworkInfo.State.DISCONNECTED);
        // A sign-in is stored before the second launch, so that launch has a user and only the
        // network stands in its way.
        AppRun.signIn(url, "alice@example.com", true);
        device.launch(EyeSightMainActivity.class).until("offline snackbar", 10000, () -> device.texts().contains("No Internet Connection"));
        assertNull(device.service(EyeSightApiService.class));
        network(NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.until("home", 30000, () -> device.current() instanceof HomeActivity);
    }

    /**
     * Only the state varies: the info is always Wi-Fi type with subtype 0, marked available, and
     * has no detailed state.
     */
    private static void network(NetworkInfo.State state) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }
}
