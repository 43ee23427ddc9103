/*
 * Keeps the login in one private preferences file named by AppResources: the session token and the
 * self client as JSON under fixed keys, and each user's token and expiry under keys that start
 * with the user id. On creation it starts night-mode handling and registers incomingCallReceiver
 * for the "Incoming call" action. The receiver looks the caller up by session id through the live
 * client and, once found, posts the incoming-call notification stamped with the time of receipt.
 * Every preference read and write goes through preferences(), so all of them share the same file.
 */
package io.pristine.eyesight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import io.pristine.eyesight.api.app.AbstractEyeSightApplication;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Token;
import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.controller.NightModeController;
import io.pristine.eyesight.presentation.IncomingCallActivity;
import io.pristine.resources.AppResources;

/**
 * The app's Application: keeps the login in the app's shared preferences, applies the night mode
 * and shows the incoming-call notification when a call rings.
 */
public class EyeSightApplication extends AbstractEyeSightApplication {

    /**
     * RingingState broadcasts "Incoming call" with the caller's session id when an offer arrives.
     */
    private final BroadcastReceiver incomingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final EyeSightApiService apiService = getApiService();
            // Without an API service there is no client to look the caller up in, so the broadcast
            // is dropped and no notification is shown.
            if (apiService == null) {
                return;
            }
            apiService.getLiveClient().findClientBySessionId(intent.getStringExtra("sessionId"),
                    new Response.Listener<Client>() {
                        @Override
                        public void onResponse(Client caller) {
                            IncomingCallActivity.showNotification(EyeSightApplication.this, apiService, caller, System.currentTimeMillis());
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            FileLogger.error("[ESA]", "Failed to find the caller", error);
                        }
                    });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        new NightModeController(this);
        registerReceiver(incomingCallReceiver, new IntentFilter("Incoming call"));
    }

    @Override
    public String getAppId() {
        return getString(R.string.hockeyapp_app_id);
    }

    @Override
    public void saveExpiry(Client client, long expires) {
        // The key is the user id plus a suffix, e.g. "42 expiry", so a later save for the same
        // user id replaces the earlier value while other users' entries stay.
        preferences().edit().putLong(client.userId + " expiry", expires).apply();
    }

    @Override
    public void saveToken(Client client, String token) {
        preferences().edit().putString(client.userId + " token", token).apply();
    }

    @Override
    public boolean isLoggedIn() {
        // Only the presence of the id token counts; the expiry stored by saveExpiry is not
        // consulted here.
        return getSessionToken() != null;
    }

    @Override
    public String getUserIdentifier() {
        try {
            String selfClient = preferences().getString(getString(AppResources.PrefKeys.SELF_CLIENT), null);
            // The self client is stored as JSON text. A missing entry gives null, and malformed
            // JSON or a missing "userId" field also gives null through the catch below.
            return selfClient == null ? null : new JSONObject(selfClient).getString("userId");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getSessionToken() {
        return preferences().getString(getString(AppResources.PrefKeys.ID_TOKEN), null);
    }

    /**
     * On sign out, or without a running service, the stored login is dropped, so the next start
     * signs in again.
     */
    @Override
    public void logout() {
        Token.clear(this);
        preferences().edit().remove(getString(AppResources.PrefKeys.SELF_CLIENT)).apply();
    }

    private SharedPreferences preferences() {
        return getSharedPreferences(getString(AppResources.PrefKeys.SHARED_PREFERENCES), MODE_PRIVATE);
    }
}
