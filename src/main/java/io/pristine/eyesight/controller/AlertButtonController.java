/*
 * Shows or hides a container by whether the self client's presence field holds a value, and sends
 * an abort when its button is tapped. attach reads that presence field from the live client, sets
 * the starting visibility, registers a property callback and sets the click listener. The callback
 * re-applies visibility on the main thread. detach removes the callback, so it needs attach to
 * have run first.
 */
package io.pristine.eyesight.controller;

import android.app.Activity;
import android.databinding.Observable;
import android.databinding.ObservableField;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import io.pristine.eyesight.api.model.Message2;
import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.api.logging.FileLogger;

/**
 * Shows the alert button container only while the client has a presence. On click it withdraws
 * that request: an ABORT of the ALERT to the presence's recipients.
 */
public class AlertButtonController implements LifecycleListener {
    private FrameLayout container;
    private Button alertButton;
    /**
     * Set in attach and null before it; both the callback and the click handler read it.
     */
    ObservableField<Message2> presence;

    public AlertButtonController(FrameLayout container, Button alertButton) {
        this.container = container;
        this.alertButton = alertButton;
    }

    private Observable.OnPropertyChangedCallback propertyCallback = new Observable
            .OnPropertyChangedCallback() {

        // Property changes can arrive on any thread, but views must be changed on the main thread.
        // So the change is applied directly on the main looper and posted to it otherwise.
        @Override public void onPropertyChanged(Observable observable, int i) {
            if ( Looper.myLooper() == Looper.getMainLooper() ) {
                container.setVisibility(
                        presence.get() != null ? View.VISIBLE : View.GONE);
            } else {
                // post returns false when the main looper's queue cannot take the runnable; the
                // visibility change is then lost and only logged.
                if ( ! new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        container.setVisibility(
                                presence.get() != null ? View.VISIBLE : View.GONE);
                    }
                })) {
                    FileLogger.error("[RACS]", "Failed to change ui for requesting a call");
                }
            }
        }
    };

    @Override
    public void attach(Activity activity, final EyeSightApiService service) {
        presence = service.getLiveClient().getSelfClient().get().presence;
        // The starting state is set here because the callback only fires on later changes.
        container.setVisibility(presence.get() == null ? View.GONE : View.VISIBLE);
        presence.addOnPropertyChangedCallback(propertyCallback);
        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The presence recipients map is sent unchanged with the ABORT of the ALERT.
                service.getWebSocketClient().sendAbort(presence.get().getRecipients(), "ALERT");
                // The live client is asked to refresh after the abort is sent.
                service.getLiveClient().refresh();
            }
        });
    }

    @Override
    public void detach(Activity activity, EyeSightApiService service) {
        // Removes the same callback instance from the presence field captured in attach.
        presence.removeOnPropertyChangedCallback(propertyCallback);
    }
}
