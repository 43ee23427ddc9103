/*
 * Single process-wide receiver that registers itself for connectivity broadcasts when created and
 * publishes the state in an observable flag. The base class logs each broadcast; the state is then
 * checked through NetworkUtils and written to connected. Unregistering happens only in finalize.
 */
package io.pristine.eyesight.api.provider;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.ObservableBoolean;
import android.net.ConnectivityManager;

import io.pristine.eyesight.api.app.AbstractEyeSightApplication;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.network.NetworkUtils;

/**
 * Keeps track of the Android device's connectivity to the internet.
 * When connectivity is established and the application has no API service yet,
 * it asks the application to log out.
 */
public final class AndroidDeviceConnectivityReceiver extends IntentLoggingReceiver {
    private static AndroidDeviceConnectivityReceiver instance;

    /**
     * Stays false until the first broadcast arrives, because the constructor never sets it.
     */
    public final ObservableBoolean connected = new ObservableBoolean(false);

    private Context context;

    private AndroidDeviceConnectivityReceiver(Context context) {
        super("[ADCR]");
        this.context = context;
        FileLogger.info(tag, "Allocated AndroidDeviceConnectivityReceiver");
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Synchronized so that concurrent first calls create and register only one receiver. Later
     * calls ignore their context argument.
     */
    public static synchronized AndroidDeviceConnectivityReceiver getInstance(Context context) {
        if (instance == null) {
            instance = new AndroidDeviceConnectivityReceiver(context);
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        boolean isConnected = NetworkUtils.isConnected(context);
        FileLogger.debug(tag, isConnected ? "Connected to internet" : "Disconnected from internet");
        connected.set(isConnected);

        if (isConnected) {
            // The cast requires the application class to extend AbstractEyeSightApplication;
            // otherwise a ClassCastException is thrown here.
            AbstractEyeSightApplication applicationContext = (AbstractEyeSightApplication) this.context.getApplicationContext();
            if (applicationContext.getApiService() == null) {
                applicationContext.logout();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        context.unregisterReceiver(this);
        super.finalize();
    }
}
