/*
 * onCreate takes the call's CallService and CallController from the application, binds the layout
 * and builds the in-call menu. It then subscribes to call state, call events, ICE state and
 * connection quality before it starts media. The call state at that moment decides the side: a
 * ringing or connecting call is answered, and any other starts with an offer. State changes rename
 * callStatus, ICE changes drive reconnecting and connectedSince, and a closed connection or a
 * hangup or drop event leads to endCall. onDestroy removes the same four subscriptions, but only
 * when binding shows that onCreate got past its early exit.
 */
package io.pristine.eyesight.presentation;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.app.AbstractEyeSightApplication;
import io.pristine.eyesight.api.callback.Listeners;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Domain;
import io.pristine.eyesight.api.presentation.SessionAppCompatActivity;
import io.pristine.eyesight.api.service.CallEventListener;
import io.pristine.eyesight.api.service.CallService;
import io.pristine.eyesight.api.service.call.state.CallState;
import io.pristine.eyesight.api.service.call.state.ConnectingState;
import io.pristine.eyesight.api.service.call.state.RingingState;
import io.pristine.eyesight.api.support.CallController;
import io.pristine.eyesight.databinding.ActivityCallBinding;
import io.pristine.eyesight.databinding.MenuInCallButtonBinding;
import io.pristine.eyesight.presentation.adapter.ClickableViewHolder;
import io.pristine.eyesight.presentation.adapter.MenuItemState;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.VideoCapturerAndroid;

/**
 * The call screen. It does the media part that the call states leave to it: the factory, the
 * constraints and the peer connection with this screen's renderers, then the offer on the calling
 * side, or the received offer and the answer once the call is accepted. It follows the call's
 * state, ICE connection and events, hangs up, and at the end opens the domain's post-call survey.
 * Extra "User ID to call": the other user of the call.
 */
public class CallActivity extends SessionAppCompatActivity
        implements Listeners.PairListener<CallState>, CallEventListener, VideoCapturerAndroid.CameraSwitchHandler {

    /** The local preview shows while local video is sent. */
    public ObservableBoolean cameraReady;
    /**
     * Starts as "Contacting". Afterwards it holds the current state's name without its "State"
     * suffix, or a status written by the ICE and event handlers.
     */
    public final ObservableField<String> callStatus = new ObservableField<>("Contacting");
    /** True until ICE connects and again while it is disconnected. */
    public final ObservableBoolean reconnecting = new ObservableBoolean(true);

    /**
     * Stays null when onCreate exits early, which tells onDestroy that there is nothing to
     * unsubscribe.
     */
    private ActivityCallBinding binding;
    private CallService callService;
    private CallController callController;
    private Client partner;
    /**
     * Epoch milliseconds of the first ICE connection, or 0 before it. Reconnects do not reset it,
     * so endCall measures the call from its first connection.
     */
    private long connectedSince;

    private final Observable.OnPropertyChangedCallback iceStateCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            // Any state not listed leaves the fields unchanged.
            switch (callController.getIceConnectionState().get()) {
                case CONNECTED:
                case COMPLETED:
                    if (connectedSince == 0) {
                        connectedSince = System.currentTimeMillis();
                    }
                    reconnecting.set(false);
                    break;
                case DISCONNECTED:
                    // This text stays until onPair or a call event writes another status; a later
                    // CONNECTED clears reconnecting but not this text.
                    callStatus.set("Reconnecting");
                    reconnecting.set(true);
                    break;
                case CLOSED:
                    // endCall moves itself onto the UI thread, so it can be called from this
                    // callback's thread.
                    endCall();
                    break;
            }
        }
    };

    private final Observable.OnPropertyChangedCallback qualityCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            // The quality is read on the callback's thread, and only the icon change is posted to
            // the UI thread. GOOD shows green, MEDIUM shows yellow, and anything else, null
            // included, shows red.
            final CallService.ConnectionQuality quality = callService.getConnectionQuality().get();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    binding.bweIcon.setImageDrawable(new ColorDrawable(quality == CallService.ConnectionQuality.GOOD ? Color.GREEN
                            : quality == CallService.ConnectionQuality.MEDIUM ? Color.YELLOW : Color.RED));
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the call screen appear over the lock screen, turn the display on and
        // keep it on during the call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        callService = ((AbstractEyeSightApplication) getApplication()).getCallService();
        callController = callService == null ? null : callService.getRtcClient();
        // With no service or no controller there is no call to show, and binding stays null, so
        // onDestroy skips the unsubscribes.
        if (callController == null) {
            FileLogger.warning("[CALL]", "No call to show");
            finish();
            return;
        }
        // partner is null when the extra is missing or when its id is not in the live client's
        // map.
        partner = apiService.getLiveClient().getClientMap().get(getIntent().getStringExtra("User ID to call"));
        // cameraReady is the controller's own observable. It is set before setActivity, so the
        // layout binds to it rather than to null.
        cameraReady = callController.getSendingLocalVideo();

        binding = DataBindingUtil.setContentView(this, R.layout.activity_call);
        binding.setActivity(this);
        binding.setCallInfo(partner);
        binding.setCallState(callController);

        // The menu is fixed at two items. Torch carries the controller's flash-availability
        // observable and sets the torch to the opposite of getFlashOn, while Attachments carries a
        // constant true observable.
        final List<MenuItemState> menu = Arrays.asList(
                new MenuItemState("Torch", callController.getFlashAvailable(), new Runnable() {
                    @Override
                    public void run() {
                        callController.setTorch(!callController.getFlashOn().get());
                    }
                }),
                new MenuItemState("Attachments", new ObservableBoolean(true), new Runnable() {
                    @Override
                    public void run() {
                        // The menu is hidden before the attachments screen opens, so it is closed
                        // when the user comes back.
                        closeMenu(null);
                        startActivity(new Intent(CallActivity.this, SelectAndViewAttachments.class));
                    }
                }));
        binding.menuRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.menuRecyclerView.setAdapter(new RecyclerView.Adapter<ClickableViewHolder>() {
            @Override
            public ClickableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The holder starts with position 0. onBindViewHolder overwrites it, and onClick
                // runs the action at the position bound last.
                return new ClickableViewHolder(DataBindingUtil.inflate(getLayoutInflater(), R.layout.menu_in_call_button, parent, false).getRoot(), 0) {
                    @Override
                    public void onClick(View v) {
                        menu.get(position).action.run();
                    }
                };
            }

            @Override
            public void onBindViewHolder(ClickableViewHolder holder, int position) {
                holder.position = position;
                MenuInCallButtonBinding item = DataBindingUtil.getBinding(holder.itemView);
                item.setViewModel(menu.get(position));
                // The label is written to the button directly, in addition to handing the item to
                // the row's binding.
                item.button.setText(menu.get(position).label);
            }

            @Override
            public int getItemCount() {
                return menu.size();
            }
        });

        // The listener is added before the current state is read, so a change in between still
        // arrives. Replaying the current state through onPair with no old state fills callStatus
        // at once.
        callService.addStateListener(this);
        CallState state = callService.getCallState();
        if (state != null) {
            onPair(null, state);
        }
        callService.addCallListener(this);
        callController.getIceConnectionState().addOnPropertyChangedCallback(iceStateCallback);
        callService.getConnectionQuality().addOnPropertyChangedCallback(qualityCallback);

        // The answering side's factory and constraints were made while ringing and on accept.
        boolean answering = state instanceof RingingState || state instanceof ConnectingState;
        if (!answering) {
            callController.createPeerConnectionFactory();
            callController.prepareConstraints();
        }
        callController.initializeCall(this, null, null, binding.localRenderer, binding.remoteRenderer,
                apiService.getLiveClient().getIceServers(), null, !answering);
        if (answering) {
            // The received offer has to be set as the remote description before an answer can be
            // created from it.
            callController.setRemoteDescription(state.getSessionDescription());
            callController.createAnswer();
        } else {
            callController.createOffer();
        }
    }

    @Override
    protected void onDestroy() {
        if (binding != null) {
            callService.removeStateListener(this);
            callService.removeCallListener(this);
            callController.getIceConnectionState().removeOnPropertyChangedCallback(iceStateCallback);
            callService.getConnectionQuality().removeOnPropertyChangedCallback(qualityCallback);
        }
        super.onDestroy();
    }

    @Override
    public void onPair(CallState oldState, CallState newState) {
        // For example, a state whose toString is "RingingState" shows as "Ringing".
        callStatus.set(newState.toString().replace("State", ""));
    }

    @Override
    public void onCallEvent(final CallService.CallEvent event, final int reason) {
        // Events may come from another thread, so the switch runs on the UI thread; events not
        // listed are ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case CALL_HANGUP:
                    case CALL_DROPPED:
                        callStatus.set(event == CallService.CallEvent.CALL_HANGUP ? "Call ended" : "Call dropped");
                        endCall();
                        break;
                    case REMOTE_ZOOM:
                        // For REMOTE_ZOOM the reason carries the remote zoom as a percentage, so
                        // 150 shows "150%". For ATTACHMENT_ADDED the reason is shown as the
                        // snapshot's number.
                        binding.zoomIndicator.setText(reason + "%");
                        break;
                    case TAKING_LOCAL_SNAPSHOT:
                    case TAKING_REMOTE_SNAPSHOT:
                    case REMOTE_SNAPSHOT_REQUEST:
                        Toast.makeText(CallActivity.this, "Taking a snapshot", Toast.LENGTH_SHORT).show();
                        break;
                    case ATTACHMENT_ADDED:
                        Toast.makeText(CallActivity.this, "Snapshot " + reason + " added", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
    }

    /**
     * Closes the screen once, and opens the survey of the user's domain if it has one and the
     * connected call lasted its minimum duration.
     */
    private void endCall() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both a closed ICE connection and a hangup or drop event call endCall, so this
                // guard keeps a second call from opening the survey again.
                if (isFinishing()) {
                    return;
                }
                Client self = apiService.getLiveClient().getSelfClient().get();
                Domain domain = self == null ? null : self.domain.get();
                // The minimum is taken in minutes: with 2 the call needs 120000 ms, so a call
                // connected 90 seconds earlier ends without the survey. A call that never
                // connected never gets one.
                if (domain != null && domain.getUrl() != null && connectedSince > 0
                        && System.currentTimeMillis() - connectedSince >= domain.getMinCallDuration() * 60_000) {
                    PostCallSurveyActivity.start(CallActivity.this, domain.getUrl(), callService.getCallId());
                }
                finish();
            }
        });
    }

    public void toggleMute() {
        // A true result from toggleAudio sets the label to "Mute", and false sets it to "Unmute".
        binding.muteButton.setText(callController.toggleAudio() ? "Mute" : "Unmute");
    }

    public void switchCamera() {
        // This activity is the switch handler, so the outcome comes back to the two callbacks
        // below, which only log it.
        callController.switchCamera(this);
    }

    @Override
    public void onCameraSwitchDone(boolean isFrontCamera) {
        FileLogger.info("[CALL]", "Camera switched, front: " + isFrontCamera);
    }

    @Override
    public void onCameraSwitchError(String error) {
        FileLogger.warning("[CALL]", "Camera switch failed: " + error);
    }

    /**
     * Tells the partner's session, or before an answer every device of the user called, and ends
     * the call here; the screen closes when the connection is closed.
     */
    public void onClickedHangup(View view) {
        Map<String, List<String>> recipients = new HashMap<>();
        // The session id wins over the user id; each one goes as a one-element list under
        // "sessionIds" or "userIds".
        if (callService.getSessionId() != null) {
            recipients.put("sessionIds", Collections.singletonList(callService.getSessionId()));
        } else if (partner != null) {
            recipients.put("userIds", Collections.singletonList(partner.userId));
        }
        apiService.getWebSocketClient().sendHangup(recipients);
        callService.shutdown();
    }

    public void showMenu(View view) {
        binding.moreMenu.setVisibility(View.VISIBLE);
    }

    public void closeMenu(View view) {
        // GONE rather than INVISIBLE, so the hidden menu takes no layout space.
        binding.moreMenu.setVisibility(View.GONE);
    }
}
