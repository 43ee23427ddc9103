/*
 * A Robolectric wake-lock shadow whose acquire is synchronized on the shadow instance.
 * ShadowWakeLock still does the work of acquire.
 */
package io.pristine.eyesight;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The host's wake lock, as on a device: acquire is synchronized like release, so the app's
 * socket threads can take and drop the lock at the same time (Robolectric's acquire() is not).
 */
@Implements(PowerManager.WakeLock.class)
public class SynchronizedWakeLock extends ShadowPowerManager.ShadowWakeLock {
    @Implementation
    @Override
    protected synchronized void acquire() {
        // super does the acquiring. Holding this shadow's monitor keeps it from running at the
        // same time as the shadow's other synchronized methods.
        super.acquire();
    }
}
