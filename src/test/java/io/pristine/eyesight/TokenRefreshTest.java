/*
 * Stores a sign-in, then overwrites the ID token with an already-expired one and stores a valid
 * refresh token. A fresh launch must still reach home.
 */
package io.pristine.eyesight;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import io.pristine.eyesight.api.model.Token;
import io.pristine.eyesight.presentation.EyeSightMainActivity;
import io.pristine.eyesight.presentation.contacts.HomeActivity;
import server.StandInServer;

/** An expired ID token is renewed with the stored refresh token, and the launcher reaches home. */
public class TokenRefreshTest extends AppTest {

    @Test
    public void expiredTokenIsRenewedWithTheRefreshToken() throws Exception {
        AppRun.signIn(url, null, true);
        // The negative lifetime makes this ID token expired already; the refresh token below gets
        // a positive one.
        new Token(StandInServer.token(url, "alice@example.com", -60)).save(RuntimeEnvironment.getApplication());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("refreshToken", StandInServer.token(url, "alice@example.com", 3600)).commit();
        Device device = new Device().launch(EyeSightMainActivity.class);
        device.until("home", 30000, () -> device.current() instanceof HomeActivity);
    }
}
