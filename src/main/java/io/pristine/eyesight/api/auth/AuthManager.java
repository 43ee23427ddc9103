/*
 * Runs the login flow for one client. A JWT is parsed and saved as a Token, then a session is
 * requested from the ApiClient; on success the client and its first session go into two observable
 * fields and to a LoginCallback. It also watches the device connectivity flag and the websocket
 * connected flag. Regaining the network triggers reauthenticate, losing the websocket schedules a
 * delayed retry on the main looper, and a websocket connection resets the delay. The cached
 * idToken is the state these callbacks retry with; a 401 or logout clears it, after which they no
 * longer retry. apiService.state is updated at each step.
 */
package io.pristine.eyesight.api.auth;

import android.content.Context;
import android.databinding.Observable;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.databinding.ObservableLong;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.pristine.resources.AppResources;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.MergingField;
import io.pristine.eyesight.api.model.Session;
import io.pristine.eyesight.api.model.Token;
import io.pristine.eyesight.api.network.ApiClient;
import io.pristine.eyesight.api.provider.AndroidDeviceConnectivityReceiver;
import io.pristine.eyesight.api.service.EyeSightApiService;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;

import org.json.JSONException;

import static io.pristine.eyesight.api.service.EyeSightApiService.ConnectionState.CREATING_SESSION;
import static io.pristine.eyesight.api.service.EyeSightApiService.ConnectionState.INTERNET_CONNECTED;
import static io.pristine.eyesight.api.service.EyeSightApiService.ConnectionState.NO_INTERNET;
import static io.pristine.eyesight.api.service.EyeSightApiService.ConnectionState.NO_WEBSOCKETS;
import static io.pristine.eyesight.api.service.EyeSightApiService.ConnectionState.RETRY;

/**
 * Manages the Sessions: parses the JWT, creates a session through the {@link ApiClient} and
 * retries the login through the {@link EyeSightApiService} with exponential backoff.
 */

public class AuthManager implements AuthCallbacks {

    private final MergingField<Client> user = new MergingField<>();
    private final MergingField<Session> session = new MergingField<>();
    private final EyeSightApiService apiService;
    private final ApiClient requestQueue;
    private final ObservableBoolean networkState;
    private final ObservableBoolean webSocketState;
    /**
     * Epoch millis when the pending retry fires, or -1 when none is scheduled; public and
     * observable, and also returned by getNextRetryTime.
     */
    public final ObservableLong nextRetryTime = new ObservableLong(-1);
    private int attempts = 0;
    /**
     * Delay for the next retry, kept within 256 to 30000 ms by scheduleRetry and set back to 256
     * by resetBackoff.
     */
    private int backoffMs = 256;
    /**
     * Set only when a JWT parses in login; reauthenticate and the websocket callback both do
     * nothing while it is null.
     */
    private Token idToken;
    /**
     * Keeps a second login from starting while one is pending; each early return in login and each
     * response listener clears it.
     */
    private boolean loginInProgress = false;

    private Observable.OnPropertyChangedCallback networkCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            // Runs on every change of the connectivity flag, and its current value picks the
            // branch.
            if (networkState.get()) {
                FileLogger.info("[AUTH]", "Network Connected. Reauthenticate.");
                apiService.state.set(INTERNET_CONNECTED);
                // Resends only the cached JWT; with no token, nothing happens beyond the state
                // change.
                reauthenticate();
            } else {
                FileLogger.info("[AUTH]", "Network Disconnected. Wait for a local network connection to connect.");
                apiService.state.set(NO_INTERNET);
            }
        }
    };

    private Observable.OnPropertyChangedCallback webSocketCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (webSocketState.get()) {
                FileLogger.info("[AUTH]", "WebSockets Connected. Don't do anything.");
                // A live websocket means the session works, so the next failure starts again at
                // 256 ms.
                resetBackoff();
            } else {
                apiService.state.set(NO_WEBSOCKETS);
                FileLogger.info("[AUTH]", "WebSockets Not Connected. Reauthenticate");
                // With no cached token there is nothing to retry with, and the state stays
                // NO_WEBSOCKETS.
                if (idToken != null) {
                    scheduleRetry(idToken.getJwt());
                }
            }
        }
    };

    public AuthManager(ApiClient queue, EyeSightApiService service) {
        this.requestQueue = queue;
        this.apiService = service;

        // Both flags are read live in login and scheduleRetry, so no separate copy of the
        // connection state is kept here.
        this.networkState = AndroidDeviceConnectivityReceiver.getInstance(service).connected;
        this.webSocketState = service.getWebSocketClient().isConnected();
        // Callbacks are added only after both fields are assigned, because each callback reads
        // them.
        webSocketState.addOnPropertyChangedCallback(webSocketCallback);
        networkState.addOnPropertyChangedCallback(networkCallback);
    }

    public void reauthenticate() {
        if (idToken != null) {
            apiService.login(idToken.getJwt(), false);
        } else {
            FileLogger.info("[AUTH]", "Cached ID Token is null. cannot reauthenticate");
        }
    }

    /**
     * callback may be null, and every use of it is null-checked.
     */
    public void login(final String jwt, final LoginCallback callback) {
        FileLogger.info("[AUTH]", "Login");
        // A call made while a request is pending returns without calling the callback.
        if (loginInProgress) {
            return;
        }

        loginInProgress = true;

        // With the websocket already connected, no new session is created and the callback is not
        // called.
        if (webSocketState.get()) {
            FileLogger.info("[AUTH]", "We're already connected to websockets, dont login again");
            loginInProgress = false;
            return;
        }

        // When offline, login returns quietly; networkCallback reauthenticates once connectivity
        // returns, if a token was cached earlier.
        if (!networkState.get()) {
            FileLogger.info("[AUTH]", "We're not connected to the internet. wait.");
            loginInProgress = false;
            return;
        }

        try {
            // The token is parsed and saved before the request, so the retry paths have it even if
            // session creation fails; a parse error leaves the previous idToken unchanged.
            idToken = new Token(jwt);
            idToken.save(apiService);
        } catch (UnsupportedEncodingException uee) {
            FileLogger.error("[AUTH]", "NOT UTF-8 Encoded JSON in JWT", uee);
            loginInProgress = false;
            if (callback != null) {
                callback.onLoginFailed();
            }
            return;
        } catch (JSONException je) {
            FileLogger.error("[AUTH]", "Failed to parse JSON in JWT", je);
            loginInProgress = false;
            if (callback != null) {
                callback.onLoginFailed();
            }
            return;
        } catch (URISyntaxException urise) {
            FileLogger.error("[AUTH]", "URI bad sintax in JWT", urise);
            loginInProgress = false;
            if (callback != null) {
                callback.onLoginFailed();
            }
            return;
        }

        FileLogger.info("[AUTH]", "Creating Session");

        apiService.state.set(CREATING_SESSION);

        requestQueue.createSession(new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                onSessionCreated((Client) o);
            }

            public void onSessionCreated(Client c) {

                // Cache the client in shared preferences.
                idToken.save(apiService);
                String sMessagingAppPrefs = apiService.getString(AppResources.PrefKeys.SHARED_PREFERENCES);
                apiService
                        .getSharedPreferences(sMessagingAppPrefs, Context.MODE_PRIVATE)
                        .edit()
                        .putString(apiService.getString(AppResources.PrefKeys.SELF_CLIENT), c.getJson().toString())
                        .apply();

                FileLogger.info("[AUTH]", "Session Created");

                user.setRaw(c);

                // Expects the client to hold at least one session; the first one that sessionsById
                // yields becomes the current session.
                session.setRaw(c.sessionsById.values().iterator().next());

                if (callback != null) {
                    callback.onLoginSucceeded(user, session);
                }

                // This is cleared only after onLoginSucceeded returns, so a login call made inside
                // that callback is dropped by the first guard.
                loginInProgress = false;

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loginInProgress = false;
                // Failures while offline are not retried here; networkCallback drives the next
                // attempt.
                if (!networkState.get()) {
                    FileLogger.info("[AUTH]", "Not connected to internet. bail.");
                    return;
                }
                // Either an HTTP 401 status or an error message containing "authentication
                // challenge" counts as a rejected token.
                if ((error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) ||
                        (!TextUtils.isEmpty(error.getMessage()) && error.getMessage().contains("authentication challenge"))) {
                    // Clearing both the stored and the cached token stops reauthenticate and the
                    // websocket callback from retrying with the rejected JWT.
                    Token.clear(apiService);
                    idToken = null;
                    FileLogger.info("[AUTH]", "Got a 401, log the user out!", error);
                    if (callback != null) {
                        callback.onLoginFailed();
                    }
                } else {
                    FileLogger.error("[AUTH]", "Error while getting data, try again in " + backoffMs + " ms", error);
                    // Any other failure, such as a server error or a timeout, retries with the
                    // same jwt after the current backoff.
                    scheduleRetry(jwt);
                }
            }
        });
    }

    public ObservableLong getNextRetryTime() {
        return nextRetryTime;
    }

    /**
     * When offline this only sets NO_INTERNET and returns, leaving backoffMs unchanged for the
     * next attempt.
     */
    public void scheduleRetry(final String jwt) {
        if (!networkState.get()) {
            apiService.state.set(NO_INTERNET);
            return;
        }
        // The retry runs on the main thread and goes back through apiService.login instead of
        // calling login here directly.
        boolean success = new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                apiService.login(jwt, false);
            }
        }, backoffMs);
        if (!success) {
            FileLogger.warning("[AUTH]", "Failed to post exponential backoff login attempt");
        }
        // Example: a first failure at time T posts the retry for T+256 and sets nextRetryTime to
        // T+256; backoffMs then becomes 512.
        nextRetryTime.set(System.currentTimeMillis() + backoffMs);

        // Doubling happens after posting and setting the countdown: 256 is used first, then 512,
        // and after 16384 the value is capped at 30000.
        backoffMs *= 2;
        backoffMs = Math.min(30000, backoffMs);
        backoffMs = Math.max(256, backoffMs);

        FileLogger.info("[AUTH]", "Retry Login With Exponential Backoff in " + backoffMs + " ms");

        apiService.state.set(RETRY);
    }

    /**
     * Called when the websocket connects; -1 in nextRetryTime means no retry is pending.
     */
    public void resetBackoff() {
        attempts = 0;
        backoffMs = 256;
        nextRetryTime.set(-1);
    }

    public void logout() {
        // commit writes synchronously and clears the default shared preferences of the service
        // context before the in-memory user, session and token are dropped.
        PreferenceManager.getDefaultSharedPreferences(apiService).edit().clear().commit();
        user.set(null);
        session.set(null);
        idToken = null;
    }

    public ObservableField<Client> getUser() {
        return user;
    }

    public ObservableField<Session> getSession() {
        return session;
    }

    public Token getIdToken() {
        return idToken;
    }


}
