/*
 * Handles an incoming call in two ways. showNotification posts an insistent notification with a
 * full-screen intent and Accept and Ignore actions, or accepts at once when the prompt preference
 * is off and some activity has started. The activity shows the caller's name and circular picture
 * and offers accept and decline. Call service state listeners link the two: leaving the ringing
 * state cancels the notification and closes this activity, and a move from ringing to connecting
 * opens the call screen for the caller. The activity also closes when the ICE connection reaches
 * CLOSED.
 */
package io.pristine.eyesight.presentation;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.databinding.ObservableField;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.app.AbstractEyeSightApplication;
import io.pristine.eyesight.api.callback.Listeners;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.presentation.SessionAppCompatActivity;
import io.pristine.eyesight.api.service.CallService;
import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.api.service.call.state.CallState;
import io.pristine.eyesight.api.service.call.state.ConnectingState;
import io.pristine.eyesight.api.service.call.state.RingingState;
import io.pristine.eyesight.api.websocket.ActivityTracker;
import io.pristine.eyesight.databinding.ActivityIncomingCallBinding;

import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.webrtc.PeerConnection;

/**
 * Activity that allows the user to accept or decline an incoming call
 */
public class IncomingCallActivity extends SessionAppCompatActivity implements Listeners.PairListener<CallState> {

    /**
     * The call's shared ICE state observable; iceStateCallback is added to it in onCreate and
     * removed in onDestroy.
     */
    private ObservableField<PeerConnection.IceConnectionState> iceConnectionState;

    private NotificationManager notificationManager;
    private CallService callService;

    /**
     * The caller's user id, taken from the intent extra or from the saved state; onDestroy derives
     * a notification id from it.
     */
    private String callerId;

    /**
     * Shows the notification used to accept or decline a call, or
     * accepts the call right away when prompting is turned off and
     * an activity is started.
     */
    public static void showNotification(final Context context,
                                        final EyeSightApiService apiService,
                                        final Client client,
                                        long timestamp) {
        // The client fills the builder first; intents and actions are then added here, and the
        // image callback builds the notification from it later on the main thread.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        client.showIncomingCall(builder, context, timestamp);
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        final String clientId = client.userId;

        // Accepting (here, from the notification or at once below) moves the call from ringing to
        // connecting: the call screen then opens.
        final CallService service = ((AbstractEyeSightApplication) context.getApplicationContext()).getCallService();
        if (service != null) {
            // Removes itself at the first transition out of ringing, whatever the new state, so it
            // acts once. Only ringing to connecting opens the call screen; for example, ringing to
            // any other state just removes the listener.
            service.addStateListener(new Listeners.PairListener<CallState>() {
                @Override
                public void onPair(CallState oldState, CallState newState) {
                    if (oldState instanceof RingingState) {
                        service.removeStateListener(this);
                        if (newState instanceof ConnectingState) {
                            // The context may not be an activity, and starting an activity from a
                            // non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                            context.startActivity(new Intent(context, CallActivity.class)
                                    .putExtra("User ID to call", clientId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                }
            });
        }

        Intent callIntent = new Intent(context, IncomingCallActivity.class);
        callIntent.putExtra("Client ID of Calling user", clientId);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // All three pending intents use the caller id's hash as the request code with
        // FLAG_CANCEL_CURRENT, so a matching earlier pending intent is cancelled and replaced with
        // current extras.
        PendingIntent callActivityIntent =
                PendingIntent.getActivity(context, clientId.hashCode(), callIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        Intent acceptCallIntent = CallService.createAcceptIntent(context);

        PendingIntent acceptCallPendingIntent =
                PendingIntent.getService(context, clientId.hashCode(),
                        acceptCallIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Tapping or a full-screen launch opens this activity for the caller; false means it is
        // not marked as high priority.
        builder.setFullScreenIntent(callActivityIntent, false);
        builder.setTicker("Incoming EyeSight Call: " + client.name.get());

        PendingIntent declineCallPendingIntent =
                PendingIntent.getService(context, clientId.hashCode(),
                        CallService.createDeclineIntent(context),
                        PendingIntent.FLAG_CANCEL_CURRENT);

        builder.addAction(new NotificationCompat.Action(R.drawable.phone, "Accept", acceptCallPendingIntent));
        builder.addAction(new NotificationCompat.Action(R.drawable.close, "Ignore", declineCallPendingIntent));

        // Only whether any activity has started matters here; the first one is kept just for the
        // null check.
        List<Activity> activities = ActivityTracker.instance.getStartedActivities();
        Activity current = null;
        if (activities != null && activities.size() > 0) {
            current = activities.get(0);
        }

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        // Prompting defaults to true when the preference has never been set.
        boolean shouldPromptUser =
                sharedPreferences.getBoolean(context.getString(R.string.prompt_to_answer_key), true);

        // Cases: prompt on posts the notification; prompt off with no started activity also posts
        // it; prompt off with a started activity accepts at once without a notification.
        if (shouldPromptUser || current == null) {
            // Volley's ImageLoader must be called on the main thread, so the picture request is
            // posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    apiService.getImageLoader().get(client.picture.get(),
                            new ImageLoader.ImageListener() {
                                @Override
                                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                    // When the picture is not cached, Volley calls onResponse at
                                    // once with a null bitmap and again when it loads, so the
                                    // notification may be posted twice; the same tag and id make
                                    // the second post replace the first.
                                    builder.setLargeIcon(response.getBitmap());
                                    postNotification();
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // On failure, the notification is still posted, just without
                                    // the caller's picture.
                                    FileLogger.error("[INCA]", "Failed to set user picture on notification", error);
                                    postNotification();
                                }

                                private void postNotification() {
                                    Notification notification = builder.build();
                                    // Set the flag indicating that sound should be repeated
                                    // until the notification is cancelled.
                                    notification.flags |= Notification.FLAG_INSISTENT;

                                    // The tag plus client.hashCode() identify this notification;
                                    // the listener below cancels it with the same pair.
                                    notificationManager.notify("Incoming call from a user", client.hashCode(),
                                            notification);

                                    // Here the context itself is cast, not its application
                                    // context, so callers must pass the application object.
                                    final CallService callService =
                                            ((AbstractEyeSightApplication) context).getCallService();
                                    if (callService != null) {
                                        callService.addStateListener(
                                                new Listeners.PairListener<CallState>() {
                                                    @Override
                                                    public void onPair(CallState oldState,
                                                                                   CallState newState) {
                                                        // The notification is cancelled at any transition
                                                        // out of ringing, whether the call was accepted or
                                                        // declined.
                                                        if (oldState instanceof RingingState) {
                                                            notificationManager.cancel("Incoming call from a user", client.hashCode());
                                                            callService.removeStateListener(this);
                                                        }
                                                    }
                                                });
                                    }
                                }
                            });
                }
            });
        } else {
            // Accepts without showing anything; the listener registered above then opens the call
            // screen if the call moves from ringing to connecting.
            context.startService(acceptCallIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the screen over the lock screen, turns the display on and keeps it on while the
        // call rings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        callService = ((AbstractEyeSightApplication) getApplication()).getCallService();
        // As a state listener, onPair closes this screen once the call stops ringing.
        callService.addStateListener(this);

        iceConnectionState = callService.getRtcClient().getIceConnectionState();
        iceConnectionState.addOnPropertyChangedCallback(iceStateCallback);

        // Falls back to the saved state when the intent lacks the caller id, as after a
        // re-creation.
        String clientIdMapKey = getIntent().getStringExtra("Client ID of Calling user");
        if (clientIdMapKey == null && savedInstanceState != null) {
            clientIdMapKey = savedInstanceState.getString("Client ID of Calling user");
        }
        callerId = clientIdMapKey;
        final ActivityIncomingCallBinding binding =
                DataBindingUtil.setContentView(this, R.layout.activity_incoming_call);
        // The caller is looked up in the live client's map by that id, and the binding shows its
        // fields.
        Map<String, Client> clientMap = apiService.getLiveClient().getClientMap();
        Client calling = clientMap.get(clientIdMapKey);
        binding.setCallerModel(calling);
        binding.setActivity(this);

        Drawable placeholder = ContextCompat.getDrawable(this, R.drawable.avatar_default_container);
        // Loads the caller's picture with a placeholder, cropped to a circle, into the avatar
        // view.
        Glide.with(this)
                .load(calling.picture.get())
                .placeholder(placeholder)
                .bitmapTransform(new Transformation[] { new CropCircleTransformation(Glide.get(this).getBitmapPool()) })
                .into(binding.userImageView);
    }

    /**
     * Cancels under the incoming-call tag with callerId's hash as the id, then removes the
     * listeners registered in onCreate before calling super.
     */
    @Override
    protected void onDestroy() {
        notificationManager.cancel("Incoming call from a user", callerId.hashCode());
        iceConnectionState.removeOnPropertyChangedCallback(iceStateCallback);
        callService.removeStateListener(this);
        super.onDestroy();
    }

    /**
     * Only CLOSED is acted on, and other states fall through. finish is posted to the UI thread
     * because the state may be set from another thread.
     */
    private final Observable.OnPropertyChangedCallback iceStateCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            PeerConnection.IceConnectionState currentState = iceConnectionState.get();
            switch (currentState) {
                case CLOSED:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Declining shuts the call service down and closes the screen.
     */
    public void onClickedDecline (View v){
        callService.shutdown();
        finish();
    }

    /**
     * Closes the screen first, then sends the accept intent to the call service, which moves the
     * call out of ringing.
     */
    public void onClickAccept (View v){
        finish();
        String callingClientId = getIntent().getStringExtra("Client ID of Calling user");
        Intent acceptCallIntent = CallService.createAcceptIntent(this);
        startService(acceptCallIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle persistedState) {
        super.onSaveInstanceState(outState, persistedState);
        outState.putAll(getIntent().getExtras());
    }

    /**
     * Closes the activity once the call leaves the ringing state.
     */
    @Override
    public void onPair(CallState oldState, CallState newState) {
        // Any transition out of ringing closes the screen, whatever the new state is.
        if (oldState instanceof RingingState) {
            finish();
        }
    }
}
