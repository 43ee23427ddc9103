/*
 * Base Application that a host app subclasses to start the EyeSight layer. On start it enables
 * vector drawables from resources, starts file logging, registers the shared activity tracker and
 * loads fonts. When the subclass returns an app id, it also creates a HockeyApp reporter. It holds
 * the current api service and call service, which other code sets and reads through the
 * application object. The subclass supplies the app id, login state, user and session token, token
 * and expiry storage, and logout.
 */
package io.pristine.eyesight.api.app;

import android.app.Application;
import android.support.v7.app.AppCompatDelegate;

import io.pristine.eyesight.api.device.FontLoader;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.ApiServiceHolder;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.service.CallService;
import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.api.support.HockeyAppReporter;
import io.pristine.eyesight.api.websocket.ActivityTracker;

/**
 * <p>
 * Abstract Application class that a host app extends from. uses abstract methods so the hosting
 * app can customize it for its specific needs.
 */

public abstract class AbstractEyeSightApplication extends Application implements ApiServiceHolder, io.pristine.eyesight.api.presentation.ApiServiceHolder {
    /**
     * Null until setApiService is called and again after clearApiService, so getApiService can
     * return null.
     */
    private EyeSightApiService apiService;
    private CallService callService;
    /**
     * The single shared tracker instance, registered for activity lifecycle callbacks in onCreate.
     */
    private ActivityTracker lifecycleCallbacks = ActivityTracker.instance;
    /**
     * Stays null when getAppId returns null, and then releaseComponent does nothing.
     */
    private HockeyAppReporter appComponent;

    @Override
    public void onCreate() {
        // Logging starts and the tracker is registered before super.onCreate, so the "Application
        // Started" line and the lifecycle callbacks are in place before anything else runs.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        initLogging();
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
        super.onCreate();
        // Create component
        if (getAppId() != null) {
            // isLoggedIn is read once here, so the reporter gets the login state as it was at
            // startup.
            appComponent = new HockeyAppReporter(this, getAppId(), isLoggedIn());
        }
        FontLoader.loadFonts(this);
    }

    @Override
    public void setApiService(EyeSightApiService apiService) {
        this.apiService = apiService;
    }

    @Override
    public EyeSightApiService getApiService() {
        return apiService;
    }

    public void setCallService(CallService callService) {
        this.callService = callService;
    }

    public CallService getCallService() {
        return callService;
    }

    /**
     * Submits a bug report only when a reporter was created in onCreate.
     */
    public void releaseComponent() {
        if (appComponent != null) {
            appComponent.submitBugReport();
        }
    }

    private void initLogging() {
        // Gets the logger instance with this context before the first static log call.
        FileLogger.getInstance(this);
        FileLogger.info("[ESAP]", "Application Started");
    }

    public void clearApiService() {
        apiService = null;
    }

    /**
     * Returning null skips creating the reporter in onCreate.
     */
    public abstract String getAppId();

    public abstract void saveExpiry(Client client, long expires);

    public abstract void saveToken(Client client, String token);

    public abstract boolean isLoggedIn();

    public abstract String getUserIdentifier();


    public abstract String getSessionToken();

    public abstract void logout();


}
