/*
 * Handles a ping broadcast: it logs the intent, gets the API service from the application, and
 * logs the user out if there is none. Otherwise it holds a partial wake lock while it sends a
 * ping, through the call manager on Android M and later and directly on the WebSocket client
 * before that.
 */
package io.pristine.eyesight.api.connectivity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import io.pristine.eyesight.api.app.AbstractEyeSightApplication;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.provider.IntentLoggingReceiver;
import io.pristine.eyesight.api.service.EyeSightApiService;

public class PingBroadcastReceiver extends IntentLoggingReceiver {

    private static final String TAG = "[P BR]";

    public PingBroadcastReceiver() {
        super(TAG);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        FileLogger.info(TAG, "Ping Broadcast Receiver");
        super.onReceive(context, intent);
        // The application context must be an AbstractEyeSightApplication, or this cast throws.
        EyeSightApiService apiService = ((AbstractEyeSightApplication) context.getApplicationContext()).getApiService();
        if (apiService == null) {
            FileLogger.info(TAG, "No Api Service. Try authenticating");
            ((AbstractEyeSightApplication) context.getApplicationContext()).logout();
            return;
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the ping is sent, even if the screen is
        // off. It is acquired with no timeout and released just after the send call returns.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Ping Broadcast Receiver");
        wakeLock.acquire();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            apiService.getWebSocketClient()
                    .getCallManager()
                    .sendPing();
        } else {
            apiService.getWebSocketClient().ping();
        }
        wakeLock.release();

    }

}
