package io.pristine.eyesight.api.auth.lock;

import android.content.Intent;

import com.auth0.lock.LockActivity;
import com.auth0.lock.Lock;
import com.auth0.lock.LockContext;

import io.pristine.eyesight.api.app.AbstractEyeSightApplication;
import io.pristine.eyesight.api.auth2.AuthStarter;
import io.pristine.eyesight.api.logging.FileLogger;

public class LockAuthStarter implements AuthStarter {

    /**
     * The Singleton
     */
    private static AuthStarter instance = null;
    /**
     * Application context for easy access
     */
    private AbstractEyeSightApplication context;

    /**
     * Gets the instance.
     *
     * @param context the context
     *
     * @return the instance
     */
    public synchronized static AuthStarter getInstance(final AbstractEyeSightApplication context) {

        if (LockAuthStarter.instance == null) {
            LockAuthStarter.instance = new LockAuthStarter(context);
        }

        return LockAuthStarter.instance;
    }

    /**
     * Private Constructor
     *
     * @param context the context
     */
    private LockAuthStarter(final AbstractEyeSightApplication context) {
        FileLogger.info("[AUTH]", "Allocating " + this.getClass().getSimpleName());
        this.context = context;

        // configure the Lock builder and hand it to the library
        final Lock.Builder builder = new Lock.Builder().loadFromApplication(this.context).closable(true);
        // The user id and session token are read once, here, so later changes to them are not seen
        // by this instance.
        builder.clientId(context.getUserIdentifier());
        builder.domainUrl(context.getSessionToken());

        LockContext.configureLock(builder);
    }

    /**
     * Starts and initializes the Auth Activity
     */
    @Override
    public void start() {
        FileLogger.info("[AUTH]", "Starting Auth Activity");
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an application
        // context, not from an Activity.
        this.context.startActivity(new Intent(this.context, LockActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

}
