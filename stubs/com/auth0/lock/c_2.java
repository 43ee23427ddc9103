// Stand-in for Auth0 Lock v1's lock holder (obfuscated com.auth0.lock.c_2): keeps the one configured Lock (b_2).
package com.auth0.lock;

import android.app.Activity;

public class c_2 {
    private static b_2 lock;

    /** Builds the Lock from the builder and keeps it. */
    public static synchronized void a(b_2.a_2 builder) { lock = new b_2(builder); }

    /** The kept Lock; one built from the application's defaults when none was configured. */
    public static synchronized b_2 a(Activity activity) {
        if (lock == null) a(new b_2.a_2().a(activity.getApplication()));
        return lock;
    }
}
