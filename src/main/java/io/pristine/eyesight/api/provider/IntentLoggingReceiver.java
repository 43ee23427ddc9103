/*
 * Base broadcast receiver that logs the action at info level and each extra as key:value at debug
 * level, under a tag its subclass supplies. The connectivity receiver calls super.onReceive first
 * and reuses tag for its own logging.
 */
package io.pristine.eyesight.api.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.pristine.eyesight.api.logging.FileLogger;

/**
 * Logs every received intent together with its extras.
 */
public abstract class IntentLoggingReceiver extends BroadcastReceiver {
    protected String tag;

    protected IntentLoggingReceiver(String tag) {
        this.tag = tag;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent returns at once, and nothing is logged.
        if (intent == null) {
            return;
        }
        FileLogger.info(tag, "Received Intent " + intent.getAction());

        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                FileLogger.debug(tag, key + ":" + extras.get(key));
            }
        }
    }
}
