/*
 * A background service that builds and owns the app's REST client, auth manager, image loader and
 * live client cache, then signs in and opens a websocket. A start intent creates these objects on
 * the worker thread. It then either authenticates a wearable user from JSON to get an ID token, or
 * logs in with a token it was given. A successful login gets a session, refreshes the client list,
 * connects the websocket to wsUrl plus the session id, and watches the session and user for
 * invalidation. The public state field drives statusText, loading and the foreground notification.
 * Sign-out arrives as a package-scoped broadcast that carries a random key made when the class
 * loads.
 */
package io.pristine.eyesight.api.service;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.databinding.Observable;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.auth0.api.callback.RefreshIdTokenCallback;
import com.auth0.lock.LockContext;

import io.pristine.resources.AppResources;
import io.pristine.eyesight.api.app.AbstractEyeSightApplication;
import io.pristine.eyesight.api.auth.AuthCallbacks;
import io.pristine.eyesight.api.auth.AuthManager;
import io.pristine.eyesight.api.cache.BitmapLruCache;
import io.pristine.eyesight.api.cache.ClientCache;
import io.pristine.eyesight.api.cache.ClientCacheImpl;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.network.ApiClient;
import io.pristine.eyesight.api.network.VolleyApiClient;
import io.pristine.eyesight.api.provider.AndroidDeviceConnectivityReceiver;
import io.pristine.eyesight.api.websocket.ActivityTracker;
import io.pristine.eyesight.api.websocket.EyeSightWebSocketApi;
import io.pristine.eyesight.api.websocket.SignalingCallbacks;
import io.pristine.eyesight.api.websocket.WebSocketConnection;
import io.pristine.eyesight.api.model.ApiServiceHolder;
import io.pristine.eyesight.api.model.AdminCredentials;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Session;
import io.pristine.eyesight.api.model.Token;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.UUID;

import org.json.JSONObject;

public class EyeSightApiService extends WorkerService {

    /**
     * The key is random for each class load, so only intents built by signOut in this process pass
     * the check in signOutReceiver; any other sender's broadcast is ignored.
     */
    private static final String SIGN_OUT_KEY = UUID.randomUUID().toString();

    private ApiClient apiClient;
    private EyeSightWebSocketApi webSocketClient;
    private AuthManager sessionManager;
    private ImageLoader imageLoader;
    /**
     * Registered as an observer of the websocket client and as an ActivityTracker listener; it is
     * replaced on each start intent that gets past the early return, and cleared on invalid token,
     * lost user or sign-out.
     */
    private ClientCacheImpl liveClient;
    /**
     * Base websocket address; the session id is appended directly at login, so it must already end
     * with whatever separator should come before the id.
     */
    private String wsUrl;

    //Service exposed to clients
    private final IBinder binder = new LocalBinder();

    //connectionStates
    public final ObservableField<ConnectionState> state = new ObservableField<>(ConnectionState.NO_INTERNET);
    /**
     * stateCallback sets this to false only for LIVE_CONNECTION and INVALID_TOKEN; every other
     * state it handles sets it to true.
     */
    public final ObservableBoolean loading = new ObservableBoolean(false);
    /**
     * Set from string resources by stateCallback, except during RETRY, where it holds a seconds
     * countdown.
     */
    public final ObservableField<String> statusText = new ObservableField<>("");
    private DateFormat timeFormat;
    /**
     * Set only from a start intent's extras; a token obtained through the refresh-token path is
     * passed to loginWithCallback but never stored here, so sessionCallback re-logs in with this
     * older value.
     */
    private String idToken;

    /**
     * WorkerService names its background HandlerThread from this string.
     */
    public EyeSightApiService() {
        super("EyeSight API Service");
    }

    @Override
    public void onCreate() {
        // The superclass creates looper and serviceHandler here; stateCallback posts onto
        // serviceHandler, so it must be attached only after this call.
        super.onCreate();
        // Follows the device's 12/24-hour setting; used only for the retry time in the
        // notification.
        timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        state.addOnPropertyChangedCallback(stateCallback);
    }

    /**
     * Packs all connection parameters as extras; onHandleIntent does nothing unless every one of
     * them except the ID token is present.
     */
    public static final void start(String restUrl, String wsUrl, String idToken, String platform, String productDevice, String androidVersionCode, Application application) {
        Intent intent = new Intent(application, EyeSightApiService.class);
        intent.putExtra("URL to connect rest api", restUrl);
        intent.putExtra("URL to connect ws api", wsUrl);
        intent.putExtra("ID Token to connect to rest api", idToken);
        intent.putExtra("mobile or glass", platform);
        intent.putExtra("product build", productDevice);
        intent.putExtra("Build.Version.RELEASE from app", androidVersionCode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        application.startService(intent);
    }

    /**
     * setPackage keeps the broadcast inside this app, and the key must match SIGN_OUT_KEY for the
     * receiver to act.
     */
    public static final void signOut(Context context) {
        Intent intent = new Intent("sign out button");
        intent.setPackage(context.getPackageName());
        intent.putExtra("sign out key", SIGN_OUT_KEY);
        context.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent data) {
        if (data == null)
            return;

        Bundle extras = data.getExtras();
        if(extras != null){
            // The wearable user info extra is not among these required keys, so the authenticate
            // branch can be reached without it.
            if (!extras.containsKey("URL to connect rest api") || !extras.containsKey("URL to connect ws api")
                    || !extras.containsKey("mobile or glass") || !extras.containsKey("product build") || !extras.containsKey("Build.Version.RELEASE from app")) {
                return;
            }
        }else{
            return;
        }

        //if the websocket client is still connected, dont re-auth
        if(webSocketClient != null && webSocketClient.state != null && webSocketClient.state.get() != null
                && !webSocketClient.state.get().equals(WebSocketConnection.ConnectionState.DISCONNECTED)){
            FileLogger.info("[EAPI]","We're already connected to websockets so no need to reauth");
            return;
        }

        // Registered once per intent that gets this far; onDestroy unregisters it only when
        // webSocketClient was created.
        registerReceiver(signOutReceiver, new IntentFilter("sign out button"));

        //set this class to be the apiService so anyone can call it from the app
        ApiServiceHolder apiServiceHolder = (ApiServiceHolder)getApplication();
        // The Application must implement ApiServiceHolder or this cast throws; from here the rest
        // of the app reaches the service through that holder.
        apiServiceHolder.setApiService(this);


        String baseUrl = extras.getString("URL to connect rest api");
        wsUrl = extras.getString("URL to connect ws api");
        // Stays empty when the extra is absent, and is null when it holds no token; either sends
        // the flow to authenticate below instead of login.
        String idToken = "";
        if(extras.containsKey("ID Token to connect to rest api")){
            idToken = extras.getString("ID Token to connect to rest api");
            this.idToken = idToken;
        }
        String productDevice = extras.getString("product build");
        String platform = extras.getString("mobile or glass");
        String androidVersionCode = extras.getString("Build.Version.RELEASE from app");

        // A later intent sees this client's state and returns early unless it is DISCONNECTED.
        // Then the cache built for the old client is dropped from it and from the tracker.
        if (webSocketClient != null && liveClient != null) {
            webSocketClient.removeObserver(liveClient);
            ActivityTracker.instance.removeListener(liveClient);
        }
        // A fresh client each time; its state is what the early-return check above inspects on the
        // next intent.
        webSocketClient = new EyeSightWebSocketApi(this);

        showForegroundNotification();

        // The REST client is given the worker looper, so its work shares the thread with this
        // handler.
        apiClient = new VolleyApiClient(platform, productDevice, androidVersionCode, this, looper, baseUrl);
        sessionManager = new AuthManager(apiClient, this);
        imageLoader = new ImageLoader(Volley.newRequestQueue(this), new BitmapLruCache());
        // The cache is built from the auth manager's user and session observables, so the auth
        // manager must exist first; the REST client is then pointed at the same session
        // observable.
        liveClient = new ClientCacheImpl(apiClient, sessionManager.getUser(), sessionManager.getSession(),imageLoader, this, serviceHandler);
        webSocketClient.addObserver(liveClient);
        ((VolleyApiClient)apiClient).setSession(sessionManager.getSession());

        //track which activity is currently active
        ActivityTracker.instance.addListener(liveClient);

        // An empty or null token takes the wearable path, which fetches a token and then calls
        // login; otherwise login is called directly and broadcasts on connect.
        if(TextUtils.isEmpty(idToken)){
            String user = extras.getString("Wearable user info to connect to rest api");
            authenticate(user);
        }else {
            login(idToken, true);
        }
    }

    /**
     * The first notification carries no title or text; each later state change replaces it under
     * the same id 1337 with the matching status text.
     */
    private void showForegroundNotification(){
        Intent resultIntent = new Intent();
        resultIntent.setClassName(getPackageName(), "io.pristine.eyesight.presentation.EyeSightMainActivity");
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT with request code 101 reuses one PendingIntent for the main
        // activity, which is named by class string.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 101, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        // Builds a whole new notification on every state change instead of reusing the outer
        // builder.
        Observable.OnPropertyChangedCallback notificationCallback = new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(EyeSightApiService.this);
                notificationBuilder.setSmallIcon(AppResources.Drawables.eyesight_path_white);
                notificationBuilder.setContentTitle("EyeSight");
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setOngoing(false);

                String text = "";
                switch(state.get()){
                    case NO_INTERNET: text = "No Internet"; break;
                    case INTERNET_CONNECTED: text = "Internet Connected"; break;
                    case NO_WEBSOCKETS: text = "No EyeSight Connection"; break;
                    case POOR_NETWORK: text = "Poor Network"; break;
                    case LIVE_CONNECTION: text = "Ready for call"; break;
                    case CREATING_SESSION: text = "Login - Creating Session"; break;
                    case CONNECTING_WEBSOCKETS: text = "Login - Create Live Connection"; break;
                    case RETRY:
                        // Shows the absolute retry moment as a clock time, unlike statusText,
                        // which counts down in seconds.
                        long retryAt = sessionManager.getNextRetryTime().get();
                        text= "Exponential Backoff -> Retry at " + timeFormat.format(retryAt);
                        break;
                    case INVALID_TOKEN: text = "Failed to authenticate. Please login."; break;
                    default: break;
                }
                notificationBuilder.setContentText(text);
                notificationBuilder.setTicker(text);

                final Notification notification = notificationBuilder.build();

                // Posted to the main thread; id 1337 matches startForeground, so this replaces the
                // foreground notification instead of adding a second one.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        NotificationManagerCompat.from(EyeSightApiService.this).notify(1337, notification);
                    }
                });
            }
        };

        state.addOnPropertyChangedCallback(notificationCallback);

        final Notification notification = notificationBuilder.build();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // startForeground is posted to the main thread, the same way the notification
                // updates are.
                startForeground(1337, notification);
            }
        });
    }

    public void login(final String idToken, final boolean broadcastOnConnect) {
        // Same as loginWithCallback with no onConnected action.
        loginWithCallback(idToken, broadcastOnConnect, null);
    }

    /**
     * Everything runs on the worker thread. The token goes onto both the websocket Authorization
     * header and the REST client before the auth manager tries it. Success leads to a client-list
     * refresh and then the websocket connect. Failure tries a stored refresh token, which calls
     * this method again, and falls back to onTokenInvalid.
     */
    public void loginWithCallback(final String idToken, final boolean broadcastOnConnect, final Runnable onConnected) {
        serviceHandler.post(new Runnable() {
            @Override
            public void run() {
                FileLogger.info("[EAPI]", "Logging in");
                webSocketClient.setHeader("Authorization", "bearer " + idToken);
                apiClient.setIdToken(idToken);

                sessionManager.login(idToken, new AuthCallbacks.LoginCallback() {
                    @Override
                    public void onLoginSucceeded(final ObservableField<Client> user, final ObservableField<Session> session) {
                        Client frontEndUser = user.get();
                        //connect to web socket
                        String wsUrl = EyeSightApiService.this.wsUrl + session.get().sessionId;
                        FileLogger.info("[EAPI]","Connect to "+wsUrl);
                        try {
                            URI uri = new URI(wsUrl);
                            webSocketClient.setUrl(uri);
                        } catch (URISyntaxException e) {
                            FileLogger.error("[EAPI]","Failed to create URI From:"+wsUrl, e);
                            // A malformed URL only logs and returns: no connect, no retry
                            // scheduled and no state change.
                            return;
                        }

                        // onConnected runs the caller's action before the optional "Connected!"
                        // broadcast; onDisconnected hands the same token to the auth manager to
                        // schedule a retry.
                        final SignalingCallbacks.SignalingStateListener signalingStateListener = new SignalingCallbacks.SignalingStateListener() {
                            @Override
                            public void onConnected() {
                                if(onConnected != null){
                                    onConnected.run();
                                }
                                if(broadcastOnConnect) {
                                    EyeSightApiService.this.sendBroadcast(new Intent("Connected!"));
                                }
                            }

                            @Override
                            public void onDisconnected() {
                                sessionManager.scheduleRetry(idToken);
                            }
                        };

                        liveClient.updateClients(new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                // The websocket connects only after the client list has been
                                // refreshed, and session and user are watched only from then on.
                                webSocketClient.connect(signalingStateListener);
                                session.addOnPropertyChangedCallback(sessionCallback);
                                user.addOnPropertyChangedCallback(sessionCallback);
                            }
                        });
                    }

                    @Override
                    public void onLoginFailed() {
                        //try to get a new token
                        Context context = EyeSightApiService.this;
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        String refreshToken = prefs.getString("refreshToken", null);
                        ActivityTracker activityTracker = ActivityTracker.instance;
                        if(refreshToken != null && activityTracker != null && activityTracker.getCreatedActivities().size() > 0){
                            FileLogger.info("[EAPI]", "Found a refresh token, lets try and use it before saying we are logged out completely.");
                            LockContext.getLock(activityTracker.getCreatedActivities().get(0)).getAuthenticationAPIClient().delegationWithRefreshToken(refreshToken).start(new RefreshIdTokenCallback() {
                                @Override
                                public void onSuccess(String idToken, String tokenType, int expires) {
                                    FileLogger.info("[EAPI]", "Got the new refresh token. lets try logging in again");
                                    loginWithCallback(idToken, broadcastOnConnect, onConnected);
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                    FileLogger.error("[EAPI]", "Failed to use refresh token to get a new ID Token", error);
                                    onTokenInvalid(broadcastOnConnect);
                                }
                            });
                        }else{
                            onTokenInvalid(broadcastOnConnect);
                        }
                    }
                });
            }
        });
    }

    /**
     * Setting INVALID_TOKEN makes stateCallback show the invalid-token text with loading false and
     * updates the notification. Detaching sessionCallback keeps later session or user changes from
     * starting another login. Then the cache is cleared and the service stops.
     */
    private void onTokenInvalid(boolean broadcastError){
        state.set(ConnectionState.INVALID_TOKEN);
        sessionManager.getSession().removeOnPropertyChangedCallback(sessionCallback);
        sessionManager.getUser().removeOnPropertyChangedCallback(sessionCallback);
        FileLogger.error("[EAPI]", "Token invalid. shutdown service. sendBroadcast: " + broadcastError);
        if(broadcastError){
            sendBroadcast(new Intent("Failed to connect"));
        }
        liveClient.clearCache();
        stopSelf();
    }

    /**
     * The user string is parsed as JSON into AdminCredentials; a parse error is only logged, with
     * no broadcast and no state change.
     */
    private void authenticate(String user){
        FileLogger.info("[EAPI]","Logging in");

        try {
            apiClient.authenticateWearable(new AdminCredentials(new JSONObject(user)), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    handleToken(response);
                }

                public void handleToken(final String idToken) {
                    FileLogger.debug("[EAPI]", "Received ID token");

                    login(idToken, true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // An HTTP failure broadcasts "Failed to connect", with the status code
                    // attached only when the error carries a network response.
                    FileLogger.error("[EAPI]", "ERROR authenticating!", error);
                    Intent intent = new Intent("Failed to connect");
                    if (error.networkResponse != null) {
                        intent.putExtra("error code", error.networkResponse.statusCode);
                    }
                    sendBroadcast(intent);
                }
            });
        } catch (Exception ex) {
            FileLogger.error("[EAPI]", " error parsing JSON", ex);
        }
    }

    @Override
    public void onDestroy() {
        FileLogger.info("[EAPI]","Destroy");
        // Calls super.onDestroy last because WorkerService quits the worker looper there, after
        // the listeners are detached.
        state.removeOnPropertyChangedCallback(stateCallback);
        if(webSocketClient != null && liveClient != null) {
            webSocketClient.removeObserver(liveClient);
        }
        ActivityTracker.instance.removeListener(liveClient);
        // Registered only once a start intent got as far as creating the websocket client.
        if (webSocketClient != null) {
            unregisterReceiver(signOutReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // LocalBinder has no members, so a bound client gets nothing usable from it; the service
        // instance is shared through ApiServiceHolder.
        return binder;
    }

    public ClientCache getLiveClient() {
        return liveClient;
    }

    public EyeSightWebSocketApi getWebSocketClient() {
        return webSocketClient;
    }

    public ApiClient getApiClient(){
        return apiClient;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public Token getToken(){
        return sessionManager.getIdToken();
    }

    /**
     * Every state change is posted to the worker thread and mapped to statusText and loading; the
     * switch covers all nine ConnectionState values.
     */
    private Observable.OnPropertyChangedCallback stateCallback = new Observable.OnPropertyChangedCallback(){
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            serviceHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (state.get()){
                        case NO_INTERNET:
                            statusText.set(getString(AppResources.Strings.no_internet));
                            loading.set(true);
                            break;
                        case INTERNET_CONNECTED:
                            statusText.set(getString(AppResources.Strings.connected_to_internet));
                            loading.set(true);
                            break;
                        case NO_WEBSOCKETS:
                            statusText.set(getString(AppResources.Strings.no_websockets));
                            loading.set(true);
                            break;
                        case POOR_NETWORK:
                            statusText.set(getString(AppResources.Strings.poor_network));
                            loading.set(true);
                            break;
                        case LIVE_CONNECTION:
                            statusText.set(getString(AppResources.Strings.live_connection));
                            loading.set(false);
                            break;
                        case CREATING_SESSION:
                            // While the application reports a logged-in user, both login phases
                            // show the same logging-in text instead of their own.
                            int creatingResId = ((AbstractEyeSightApplication)getApplication()).isLoggedIn() ?
                                    AppResources.Strings.logging_in_production : AppResources.Strings.creating_session;
                            statusText.set(getString(creatingResId));
                            loading.set(true);
                            break;
                        case CONNECTING_WEBSOCKETS:
                            int connectingResId = ((AbstractEyeSightApplication)getApplication()).isLoggedIn() ?
                                    AppResources.Strings.logging_in_production : AppResources.Strings.connecting_websockets;
                            statusText.set(getString(connectingResId));
                            loading.set(true);
                            break;
                        // Worked example: a retry due in 4500 ms gives secsLeft 4, shows
                        // "Reconnecting in 4s" and re-runs this callback after 1000 ms. Integer
                        // division rounds toward zero, so from -1 to -999 ms secsLeft is 0 and the
                        // countdown keeps going. Only from -1000 ms does it fall below 0 and take
                        // the branch that decides the next state.
                        case RETRY:
                            long current = System.currentTimeMillis();
                            long retry = sessionManager.getNextRetryTime().get();
                            long diff = retry - current;
                            long secsLeft = diff / 1000;
                            if(secsLeft < 0){
                                if(AndroidDeviceConnectivityReceiver.getInstance(EyeSightApiService.this).connected.get()) {
                                    // Changing state here fires this callback again for the new
                                    // value, and that new case ends the one-second polling loop.
                                    state.set(ConnectionState.INTERNET_CONNECTED);
                                    sessionManager.reauthenticate();
                                } else {
                                    state.set(ConnectionState.NO_INTERNET);
                                }
                            }else {
                                statusText.set("Reconnecting in " + secsLeft + "s");
                                loading.set(true);

                                serviceHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Calls the callback directly rather than through a state
                                        // change, so the countdown keeps updating while the state
                                        // stays RETRY.
                                        stateCallback.onPropertyChanged(null, 0);
                                    }
                                }, 1000);
                            }
                            break;
                        case INVALID_TOKEN:
                            statusText.set(getString(AppResources.Strings.invalid_token));
                            loading.set(false);
                            break;
                    }
                }
            });
        }
    };

    /**
     * When the session is cleared and a start token is known, only the session is detached and
     * login runs again without a broadcast. When the user is cleared, the service detaches both,
     * clears the cache and stops. With no session and no stored token while a user still exists,
     * neither branch runs.
     */
    private Observable.OnPropertyChangedCallback sessionCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            if (sessionManager.getSession().get() == null && !TextUtils.isEmpty(idToken)) {
                //if it was the User that was invalidated...get a new session.
                sessionManager.getSession().removeOnPropertyChangedCallback(this);
                FileLogger.info("[EAPI]", "Session invalidated. Time to grab a new session.");
                login(idToken, false);
            } else if(sessionManager.getUser().get() == null){
                //if it was the Session that was invalidated, shutdown everything
                sessionManager.getSession().removeOnPropertyChangedCallback(this);
                sessionManager.getUser().removeOnPropertyChangedCallback(this);
                liveClient.clearCache();
                FileLogger.info("[EAPI]", "Shutting down esapi, don't have a client anymore");
                stopSelf();
                stopForeground(true);
            }
        }
    };

    private BroadcastReceiver signOutReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Without the matching key the intent is ignored.
            if (intent == null || !SIGN_OUT_KEY.equals(intent.getStringExtra("sign out key"))) {
                return;
            }
            // The teardown runs on the worker looper, in order with the other queued service work;
            // it does not call stopSelf.
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    sessionManager.logout();
                    webSocketClient.disconnect();
                    liveClient.clearCache();
                    ((AbstractEyeSightApplication)getApplication()).releaseComponent();
                    ((AbstractEyeSightApplication)getApplication()).logout();
                    ((AbstractEyeSightApplication)getApplication()).clearApiService();
                    startActivity(new Intent().setClassName(getPackageName(), "io.pristine.eyesight.presentation.EyeSightMainActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                    // Cancelling waits 2000 ms on the main thread, after the main activity has
                    // been launched.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NotificationManagerCompat.from(context).cancelAll();
                        }
                    }, 2000);
                }
            });
        }
    };

    /**
     * In this class only INVALID_TOKEN, INTERNET_CONNECTED and NO_INTERNET are set; state is
     * public, so other code can set the rest, and both switches handle every value.
     */
    public enum ConnectionState{
        NO_INTERNET, INTERNET_CONNECTED, NO_WEBSOCKETS, POOR_NETWORK, LIVE_CONNECTION, CREATING_SESSION,
        CONNECTING_WEBSOCKETS, RETRY, INVALID_TOKEN
    }

    public class LocalBinder extends Binder {
    }
}
