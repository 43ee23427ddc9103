// Stand-in for Auth0 Lock v1's LockContext: keeps the one configured Lock.
package com.auth0.lock;

import android.app.Activity;

public class LockContext {
    private static Lock lock;

    /** Builds the Lock from the builder and keeps it. */
    public static synchronized void configureLock(Lock.Builder builder) { lock = new Lock(builder); }

    /** The kept Lock; one built from the application's defaults when none was configured. */
    public static synchronized Lock getLock(Activity activity) {
        if (lock == null) configureLock(new Lock.Builder().loadFromApplication(activity.getApplication()));
        return lock;
    }
}
