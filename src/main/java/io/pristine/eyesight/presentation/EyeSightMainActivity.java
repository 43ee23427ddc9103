/*
 * Decides where the app starts: if the API service already knows the current user, it opens the
 * home screen at once; otherwise it logs in, first waiting for connectivity when offline.
 * startLogin starts the API service with a stored token. When no token loads, it registers
 * loginReceiver and starts the sign-in flow, whose broadcast then starts the service with the new
 * ID token. Both paths register connectedReceiver and failedReceiver before the service starts. A
 * connection opens the guest or regular home according to the self client's role, and a failure
 * unregisters the pair and runs startLogin again.
 */
package io.pristine.eyesight.presentation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.Observable;
import android.databinding.ObservableBoolean;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.auth0.core.Token;
import com.auth0.core.UserProfile;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.app.AbstractEyeSightApplication;
import io.pristine.eyesight.api.auth.lock.LockAuthStarter;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.ApiServiceHolder;
import io.pristine.eyesight.api.network.NetworkUtils;
import io.pristine.eyesight.api.provider.AndroidDeviceConnectivityReceiver;
import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.presentation.contacts.HomeActivity;
import io.pristine.eyesight.presentation.guests.GuestHomeActivity;

/**
 * Entry activity.  Starts the API service with a stored ID token,
 * or starts the Auth0 Lock sign-on when no token is stored, and then
 * opens the home screen for guests or for regular users.
 */
public class EyeSightMainActivity extends AppCompatActivity {

    /**
     * Ensures openHome starts a home screen at most once for this instance, even if it is reached
     * again.
     */
    private boolean navigatedHome = false;
    private volatile boolean loginInProgress = false;
    private CoordinatorLayout coordinatorLayout;
    private Snackbar snackbar;
    /**
     * Set only on the offline path, to the connectivity receiver's observable flag.
     */
    private ObservableBoolean networkState;

    /**
     * Receives the local sign-in broadcast with profile and token extras; it unregisters itself
     * first, so a repeated broadcast is not delivered again.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterLoginReceiver();
            UserProfile profile = intent.getParcelableExtra("profile");
            Token token = intent.getParcelableExtra("token");

            FileLogger.info("[ESMA]", "User " + profile.getName() + " successfully logged in");

            // The result receivers are registered before the service starts, so they are in place
            // for its connected or failed broadcast.
            registerReceiver(connectedReceiver, new IntentFilter("Connected!"));
            registerReceiver(failedReceiver, new IntentFilter("Failed to connect"));
            EyeSightApiService.start(serverUrl("rest_url", "https://api.vendor.example"),
                    serverUrl("ws_url", "wss://ws.vendor.example/?sessionId="),
                                             token.getIdToken(),
                                             "api15Production",
                                             getString(getApplicationInfo().labelRes),
                                             "6.2.1.10046",
                                             getApplication());

        }
    };

    /**
     * Unregisters both result receivers together, as they were registered. A role of "guest" opens
     * the guest home; any other role, including null, opens the regular home.
     */
    private BroadcastReceiver connectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterReceiver(connectedReceiver);
            unregisterReceiver(failedReceiver);
            EyeSightApiService apiService =
                    ((ApiServiceHolder) getApplication()).getApiService();
            boolean guest = "guest".equals(apiService.getLiveClient().getSelfClient().get().role.get());
            openHome(guest);
        }
    };

    /**
     * Retries by going through startLogin again, which reloads the stored token or starts sign-in
     * when none loads.
     */
    private BroadcastReceiver failedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileLogger.error("[ESMA]", "Failed to login... finishing activity");
            loginInProgress = false;
            unregisterReceiver(connectedReceiver);
            unregisterReceiver(failedReceiver);
            startLogin();
        }
    };

    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    };

    /**
     * Acts only when the connected flag becomes true: it posts its own removal to the UI thread
     * and starts the login.
     */
    private Observable.OnPropertyChangedCallback networkStateCallback =
            new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable observable, int i) {
                    if (networkState.get()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                networkState.removeOnPropertyChangedCallback(networkStateCallback);
                            }
                        });
                        startLogin();
                    }
                }
            };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        navigatedHome = false;
        super.onCreate(savedInstanceState);
        EyeSightApiService apiService =
                ((ApiServiceHolder) getApplication()).getApiService();
        // A service with a known self client means a user is already signed in, so login is
        // skipped.
        if (apiService != null && apiService.getLiveClient().getSelfClient().get() != null) {
            boolean guest = "guest".equals(apiService.getLiveClient().getSelfClient().get().role.get());
            openHome(guest);
        }
        else {
            // Without a service or a known user, logs in now if online. Otherwise it shows an
            // indefinite snackbar with a Settings action and waits for connectivity.
            setContentView(R.layout.empty_coordinator_layout);
            coordinatorLayout = findViewById(R.id.main_content_view);
            AndroidDeviceConnectivityReceiver receiver =
                    AndroidDeviceConnectivityReceiver.getInstance(getApplicationContext());
            FileLogger.info("[ESMA]", "Create  Main Activity. Check to see if we have internet");
            if (NetworkUtils.isConnected(this)) {
                FileLogger.info("[ESMA]", "Check with Repo if we have an ID Token");
                startLogin();
            } else {
                FileLogger.info("[ESMA]", "No Network Connection. Wait for connection.");
                snackbar = Snackbar.make(coordinatorLayout, "No Internet Connection",
                        Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("Settings", settingsClickListener);
                snackbar.show();
                networkState = receiver.connected;
                // Login is deferred until this callback sees connectivity return.
                networkState.addOnPropertyChangedCallback(networkStateCallback);
            }
        }
    }

    /**
     * A login that is still waiting for the network, the sign-in result or the connection ends
     * with this activity, so nothing calls back into it once it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback has no effect if it was never added, so this runs on every path.
        AndroidDeviceConnectivityReceiver.getInstance(getApplicationContext()).connected
                .removeOnPropertyChangedCallback(networkStateCallback);
        unregisterLoginReceiver();
        try {
            // Unregistering the first of the pair throws when neither is registered, which also
            // skips the second; the two are always registered and unregistered together.
            unregisterReceiver(connectedReceiver);
            unregisterReceiver(failedReceiver);
        } catch (IllegalArgumentException e) {
            // The pair was not registered: no login reached the service, or it has ended.
        }
    }

    /**
     * A token that fails to load is logged and treated as missing, so the user is sent to sign-in.
     * This path passes token.toString() as the ID token, while the sign-in path passes
     * getIdToken().
     */
    private synchronized void startLogin() {
        loginInProgress = true;
        io.pristine.eyesight.api.model.Token token = null;
        try {
            token = io.pristine.eyesight.api.model.Token.load(this);
        } catch (Exception e) {
            FileLogger.error("[ESMA]", "failed to find token", e);
        }

        if (token != null) {
            registerReceiver(connectedReceiver, new IntentFilter("Connected!"));
            registerReceiver(failedReceiver, new IntentFilter("Failed to connect"));

            EyeSightApiService.start(serverUrl("rest_url", "https://api.vendor.example"),
                    serverUrl("ws_url", "wss://ws.vendor.example/?sessionId="),
                    token.toString(),
                    "api15Production",
                    getString(getApplicationInfo().labelRes),
                    "6.2.1.10046",
                    getApplication());
        } else {
            // The sign-in result arrives as a local broadcast with the Lock.Authentication action,
            // which loginReceiver handles.
            LocalBroadcastManager.getInstance(getApplication()).registerReceiver(
                    loginReceiver,
                    new IntentFilter("Lock.Authentication")
            );
            LockAuthStarter.getInstance((AbstractEyeSightApplication) getApplication())
                    .start();
        }
    }

    /**
     * Only the first call starts the chosen home screen and finishes this activity; later calls do
     * nothing.
     */
    private void openHome(boolean guest) {
        Class clazz = guest ? GuestHomeActivity.class : HomeActivity.class;
        Intent intent = new Intent(this, clazz);
        if (!navigatedHome) {
            startActivity(intent);
            navigatedHome = true;
            finish();
        }
    }

    /**
     * The server base URLs, from the app's preferences when set there (a sign out keeps them).
     */
    private String serverUrl(String key, String defaultUrl) {
        // Reads the app's named private preferences file, not the default preferences; the given
        // default applies when the key is absent.
        return getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE).getString(key, defaultUrl);
    }

    /**
     * Called from the receiver itself and from onDestroy; LocalBroadcastManager ignores
     * unregistering a receiver that is not registered.
     */
    private void unregisterLoginReceiver() {
        if (loginReceiver != null) {
            FileLogger.info("[ESMA]", "Unregistering receiver");
            LocalBroadcastManager.getInstance(getApplication())
                    .unregisterReceiver(loginReceiver);
        }
        else {
            FileLogger.debug("[ESMA]", "Not unregistering receiver.");
        }
    }
}
