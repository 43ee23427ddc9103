/*
 * Keeps the call screen's views in step with three variables: a CallActivity, a Client and a
 * CallController. Setters and observable change handlers only set bits in mDirtyFlags and request
 * a rebind. executeBindings later takes and clears those bits under the lock. It reads only the
 * observables whose bits are set, re-registers observers on them, and writes visibility, enabled
 * state, text and click listeners to the views. Four fixed click callbacks route through
 * _internalCallbackOnClick by source id, and three reusable listener classes forward other clicks
 * to CallActivity methods.
 */
package io.pristine.eyesight.databinding;

import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.databinding.adapters.TextViewBindingAdapter;
import android.hardware.Camera;
import android.view.View;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.support.CallController;
import io.pristine.eyesight.presentation.CallActivity;

/**
 * Implementing OnClickListener.Listener lets the four callbacks built in the constructor call back
 * into _internalCallbackOnClick with their source ids 1 to 4.
 */
public class ActivityCallBinding extends android.databinding.ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views that have an id but no binding expression are placed in slots 16 to 23 of the bindings
     * array; slots 0 to 15 hold the bound views the constructor casts and untags.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.bwe_icon, 16);
        sViewsWithIds.put(R.id.zoom_indicator, 17);
        sViewsWithIds.put(R.id.user_image_view, 18);
        sViewsWithIds.put(R.id.animation_image_view, 19);
        sViewsWithIds.put(R.id.decline_linear_layout, 20);
        sViewsWithIds.put(R.id.decline_text, 21);
        sViewsWithIds.put(R.id.more_menu, 22);
        sViewsWithIds.put(R.id.menu_recycler_view, 23);
    }
    public final io.pristine.eyesight.presentation.utils.AnimationImageView animationImageView;
    public final android.support.v7.widget.AppCompatButton closeMenuButton;
    public final android.support.v7.widget.AppCompatButton flipCameraButton;
    public final android.support.v7.widget.AppCompatImageButton hangupButton;
    /**
     * mboundView12 shows the activity's callStatus and mboundView13 the client's name; both are
     * written in executeBindings through TextViewBindingAdapter.setText.
     */
    private final android.widget.TextView mboundView12;
    private final android.widget.TextView mboundView13;
    public final android.support.v7.widget.AppCompatButton muteButton;
    public final android.support.v7.widget.AppCompatButton showMenuButton;
    public final android.support.v7.widget.AppCompatButton toggleVideoButton;
    public final android.support.v7.widget.AppCompatImageView bweIcon;
    public final android.widget.LinearLayout controlsLayout;
    public final android.widget.LinearLayout declineLinearLayout;
    public final android.widget.TextView declineText;
    public final android.widget.LinearLayout menuLayout;
    private CallActivity mActivity;
    private Client mCallInfo;
    private CallController mCallState;
    public final android.support.design.widget.FloatingActionButton endCallFab;
    public final org.webrtc.SurfaceViewRenderer remoteRenderer;
    public final android.support.design.widget.CoordinatorLayout rootLayout;
    public final android.support.v7.widget.RecyclerView menuRecyclerView;
    public final android.widget.RelativeLayout moreMenu;
    public final android.support.v7.widget.AppCompatImageView localBadge;
    public final org.webrtc.SurfaceViewRenderer localRenderer;
    public final android.widget.FrameLayout remoteContainer;
    public final android.support.v7.widget.AppCompatImageView userImageView;
    public final android.support.v7.widget.AppCompatTextView zoomIndicator;
    /**
     * These are created once in the constructor and never replaced. _internalCallbackOnClick reads
     * mActivity or mCallState only at click time, so these listeners need no rewiring when a
     * variable changes.
     */
    private final android.view.View.OnClickListener mCallback9;
    private final android.view.View.OnClickListener mCallback10;
    private final android.view.View.OnClickListener mCallback11;
    private final android.view.View.OnClickListener mCallback12;
    /**
     * These listener instances are cached across rebinds and re-pointed at the current activity
     * through setValue, so each rebind reuses one object per kind instead of allocating a new one.
     */
    private CloseMenuClickListener mActivityCloseMenu;
    private ShowMenuClickListener mActivityShowMenu;
    private HangupClickListener mActivityHangup;
    /**
     * Each bit marks one source of change: 0x1 cameraReady, 0x2 callInfo name, 0x4 callStatus, 0x8
     * getIceConnected, 0x10 getReadyForSnapshot, 0x20 getSendingLocalVideo, 0x40 reconnecting,
     * 0x80 callState, 0x100 activity, 0x200 callInfo, and 0x400 full invalidation. The
     * constructor's invalidateAll overwrites the initial -1.
     */
    private long mDirtyFlags = -1L;


    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeActivityCameraReady((android.databinding.ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeCallInfoName((android.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeActivityCallStatus((android.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 3 :
                return onChangeCallStateIsVideoMuted((android.databinding.ObservableBoolean) object, fieldId);
            case 4 :
                return onChangeCallStateIsAudioEnabled((android.databinding.ObservableBoolean) object, fieldId);
            case 5 :
                return onChangeCallStateIsVideoEnabled((android.databinding.ObservableBoolean) object, fieldId);
            case 6 :
                return onChangeActivityReconnecting((android.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    /**
     * Each handler acts only on fieldId 0, the id an ObservableBoolean or ObservableField reports
     * when its value is set. It ORs its bit in under the same lock executeBindings uses, so a
     * change that arrives mid-bind is kept for the next pass.
     */
    private boolean onChangeActivityCameraReady(android.databinding.ObservableBoolean ActivityCameraReady, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeCallInfoName(android.databinding.ObservableField<java.lang.String> CallInfoName, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeActivityCallStatus(android.databinding.ObservableField<java.lang.String> ActivityCallStatus, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Local field 3 is registered from callState.getIceConnected(). Its bit 0x8 falls only in
     * masks 0x4b8 and 0x488, so a change recomputes just the controlsLayout visibility.
     */
    private boolean onChangeCallStateIsVideoMuted(android.databinding.ObservableBoolean CallStateIsVideoMuted, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Local field 4 is registered from getReadyForSnapshot(). Its bit 0x10 reaches mask 0x490,
     * which sets whether toggleVideoButton is enabled.
     */
    private boolean onChangeCallStateIsAudioEnabled(android.databinding.ObservableBoolean CallStateIsAudioEnabled, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x10L;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Local field 5 is registered from getSendingLocalVideo(). Its bit 0x20 reaches mask 0x4a0,
     * which sets whether flipCameraButton is enabled.
     */
    private boolean onChangeCallStateIsVideoEnabled(android.databinding.ObservableBoolean CallStateIsVideoEnabled, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x20L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeActivityReconnecting(android.databinding.ObservableBoolean ActivityReconnecting, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    mDirtyFlags |= 0x40L;
                }
                return true;
            }
        }
        return false;
    }

    public ActivityCallBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 7 here is the count of local observable fields, ids 0 to 6 as switched on in
        // onFieldChange.
        super(bindingComponent, root, 7);
        // The 24 slots are 0 to 15 for bound views and 16 to 23 for the id-only views in
        // sViewsWithIds; sIncludes is null since this layout includes no other layouts.
        final Object[] bindings = mapBindings(bindingComponent, root, 24, sIncludes, sViewsWithIds);
        this.animationImageView = (io.pristine.eyesight.presentation.utils.AnimationImageView) bindings[19];
        this.closeMenuButton = (android.support.v7.widget.AppCompatButton) bindings[15];
        // Each bound view has its tag cleared with setTag(null) once it is found; the id-only
        // views in slots 16 to 23 are left as they are.
        this.closeMenuButton.setTag(null);
        this.flipCameraButton = (android.support.v7.widget.AppCompatButton) bindings[8];
        this.flipCameraButton.setTag(null);
        this.hangupButton = (android.support.v7.widget.AppCompatImageButton) bindings[10];
        this.hangupButton.setTag(null);
        this.mboundView12 = (android.widget.TextView) bindings[12];
        this.mboundView12.setTag(null);
        this.mboundView13 = (android.widget.TextView) bindings[13];
        this.mboundView13.setTag(null);
        this.muteButton = (android.support.v7.widget.AppCompatButton) bindings[6];
        this.muteButton.setTag(null);
        this.showMenuButton = (android.support.v7.widget.AppCompatButton) bindings[9];
        this.showMenuButton.setTag(null);
        this.toggleVideoButton = (android.support.v7.widget.AppCompatButton) bindings[7];
        this.toggleVideoButton.setTag(null);
        this.bweIcon = (android.support.v7.widget.AppCompatImageView) bindings[16];
        this.controlsLayout = (android.widget.LinearLayout) bindings[5];
        this.controlsLayout.setTag(null);
        this.declineLinearLayout = (android.widget.LinearLayout) bindings[20];
        this.declineText = (android.widget.TextView) bindings[21];
        this.endCallFab = (android.support.design.widget.FloatingActionButton) bindings[14];
        this.endCallFab.setTag(null);
        this.menuLayout = (android.widget.LinearLayout) bindings[11];
        this.menuLayout.setTag(null);
        this.menuRecyclerView = (android.support.v7.widget.RecyclerView) bindings[23];
        this.moreMenu = (android.widget.RelativeLayout) bindings[22];
        this.localBadge = (android.support.v7.widget.AppCompatImageView) bindings[4];
        this.localBadge.setTag(null);
        this.localRenderer = (org.webrtc.SurfaceViewRenderer) bindings[3];
        this.localRenderer.setTag(null);
        this.remoteContainer = (android.widget.FrameLayout) bindings[2];
        this.remoteContainer.setTag(null);
        this.remoteRenderer = (org.webrtc.SurfaceViewRenderer) bindings[1];
        this.remoteRenderer.setTag(null);
        this.rootLayout = (android.support.design.widget.CoordinatorLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.userImageView = (android.support.v7.widget.AppCompatImageView) bindings[18];
        this.zoomIndicator = (android.support.v7.widget.AppCompatTextView) bindings[17];
        // Stores this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        // The source ids passed here are the case labels in _internalCallbackOnClick.
        // executeBindings attaches mCallback9 to remoteContainer, mCallback10 to muteButton,
        // mCallback11 to toggleVideoButton and mCallback12 to flipCameraButton.
        mCallback10 = new android.databinding.generated.callback.OnClickListener(this, 2);
        mCallback9 = new android.databinding.generated.callback.OnClickListener(this, 1);
        mCallback12 = new android.databinding.generated.callback.OnClickListener(this, 4);
        mCallback11 = new android.databinding.generated.callback.OnClickListener(this, 3);
        // Sets bit 0x400, so the first executeBindings runs every branch, including the camera
        // count and the listener wiring.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x400L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        switch(variableId) {
            case 4 :
                setActivity((CallActivity) variable);
                break;
            case 5 :
                setCallInfo((Client) variable);
                break;
            case 7 :
                setCallState((CallController) variable);
                break;
            default:
                variableSet = false;
        }
        return variableSet;
    }

    /**
     * Each setter stores the variable, sets its bit (0x100, 0x200 or 0x80), notifies listeners of
     * the same id used in setVariable, and requests a rebind. Observers on the old object's
     * observables are swapped later in executeBindings, not here.
     */
    public void setActivity(CallActivity Activity) {
        this.mActivity = Activity;
        synchronized(this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    public void setCallInfo(Client CallInfo) {
        this.mCallInfo = CallInfo;
        synchronized(this) {
            mDirtyFlags |= 0x200L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    public void setCallState(CallController CallState) {
        this.mCallState = CallState;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int controlsVisibility = 0;
        CallController callState = mCallState;
        ObservableBoolean callStateIceConnected = null;
        CallActivity activity = mActivity;
        Client callInfo = mCallInfo;
        boolean callStateIsAudioEnabledGet;
        boolean callStateIsVideoEnabledGet;
        // Mask 0x4b8 is the union of the three CallController masks below: 0x400 full refresh,
        // 0x80 new callState, and its observable bits 0x8, 0x10 and 0x20.
        if ((dirtyFlags & 0x4b8L) != 0) {
            if ((dirtyFlags & 0x488L) != 0) {
                if (callState != null) {
                    // read callState.getIceConnected
                    callStateIceConnected = callState.getIceConnected();
                }
                // Registering under id 3 attaches an observer, so a later set on this
                // ObservableBoolean reaches onFieldChange. Passing null drops any observer left
                // from an earlier callState.
                updateRegistration(3, callStateIceConnected);
                boolean callStateIceConnectedGet;
                if (callStateIceConnected != null) {
                    callStateIceConnectedGet = callStateIceConnected.get();
                } else {
                    callStateIceConnectedGet = false;
                }
                if ((dirtyFlags & 0x488L) != 0) {
                    if (callStateIceConnectedGet) {
                        dirtyFlags |= 0x4000L;
                    } else {
                        dirtyFlags |= 0x2000L;
                    }
                }
                // For example, once ICE reports connected the controls row becomes VISIBLE; with
                // no callState the value defaults to false and the row is GONE.
                controlsVisibility = callStateIceConnectedGet ? View.VISIBLE : View.GONE;
            }
            if ((dirtyFlags & 0x490L) != 0) {
                ObservableBoolean callStateIsAudioEnabled;
                if (callState != null) {
                    // read callState.readyForSnapshot
                    callStateIsAudioEnabled = callState.getReadyForSnapshot();
                } else {
                    callStateIsAudioEnabled = null;
                }
                updateRegistration(4, callStateIsAudioEnabled);
                if (callStateIsAudioEnabled != null) {
                    callStateIsAudioEnabledGet = callStateIsAudioEnabled.get();
                } else {
                    callStateIsAudioEnabledGet = false;
                }
            } else {
                callStateIsAudioEnabledGet = false;
            }
            if ((dirtyFlags & 0x4a0L) != 0) {
                ObservableBoolean callStateIsVideoEnabled;
                if (callState != null) {
                    // read callState.sendingLocalVideo
                    callStateIsVideoEnabled = callState.getSendingLocalVideo();
                } else {
                    callStateIsVideoEnabled = null;
                }
                updateRegistration(5, callStateIsVideoEnabled);
                if (callStateIsVideoEnabled != null) {
                    callStateIsVideoEnabledGet = callStateIsVideoEnabled.get();
                } else {
                    callStateIsVideoEnabledGet = false;
                }
            } else {
                callStateIsVideoEnabledGet = false;
            }
        } else {
            // These defaults are never applied, because every write below is gated by a mask that
            // includes a bit from 0x4b8.
            callStateIsAudioEnabledGet = false;
            controlsVisibility = 0;
            callStateIsVideoEnabledGet = false;
        }
        int toggleVideoVisibility;
        int flipCameraVisibility;
        // The camera count is read only on a full invalidation (0x400), so a change in available
        // cameras shows only after invalidateAll runs again.
        if ((dirtyFlags & 0x400L) != 0) {
            int numberOfCameras = Camera.getNumberOfCameras();
            boolean hasMultipleCameras = numberOfCameras > 1;
            boolean isCameraAvailable = numberOfCameras > 0;
            if ((dirtyFlags & 0x400L) != 0) {
                if (hasMultipleCameras) {
                    dirtyFlags |= 0x1000L;
                } else {
                    dirtyFlags |= 0x800L;
                }
            }
            if ((dirtyFlags & 0x400L) != 0) {
                if (isCameraAvailable) {
                    dirtyFlags |= 0x40000L;
                } else {
                    dirtyFlags |= 0x20000L;
                }
            }
            // For example, 0 cameras hides both toggleVideoButton and flipCameraButton, 1 camera
            // shows only toggleVideoButton, and 2 or more show both.
            toggleVideoVisibility = isCameraAvailable ? View.VISIBLE : View.GONE;
            flipCameraVisibility = hasMultipleCameras ? View.VISIBLE : View.GONE;
        } else {
            toggleVideoVisibility = 0;
            flipCameraVisibility = 0;
        }
        String activityCallStatusGet;
        CloseMenuClickListener activityCloseMenu;
        int reconnectingVisibility;
        ShowMenuClickListener activityShowMenu;
        int cameraReadyVisibility;
        HangupClickListener activityHangup;
        int notReconnectingVisibility;
        // Mask 0x545 is the union of the CallActivity masks: 0x400, 0x100 new activity, and the
        // observable bits 0x1 cameraReady, 0x4 callStatus and 0x40 reconnecting.
        if ((dirtyFlags & 0x545L) != 0) {
            if ((dirtyFlags & 0x501L) != 0) {
                ObservableBoolean activityCameraReady;
                if (activity != null) {
                    // read activity.cameraReady
                    activityCameraReady = activity.cameraReady;
                } else {
                    activityCameraReady = null;
                }
                updateRegistration(0, activityCameraReady);
                boolean activityCameraReadyGet;
                if (activityCameraReady != null) {
                    activityCameraReadyGet = activityCameraReady.get();
                } else {
                    activityCameraReadyGet = false;
                }
                if ((dirtyFlags & 0x501L) != 0) {
                    if (activityCameraReadyGet) {
                        dirtyFlags |= 0x100000L;
                    } else {
                        dirtyFlags |= 0x80000L;
                    }
                }
                // The same visibility is applied to both localBadge and localRenderer at the end.
                cameraReadyVisibility = activityCameraReadyGet ? View.VISIBLE : View.GONE;
            } else {
                cameraReadyVisibility = 0;
            }
            if ((dirtyFlags & 0x504L) != 0) {
                ObservableField<String> activityCallStatus;
                if (activity != null) {
                    // read activity.callStatus
                    activityCallStatus = activity.callStatus;
                } else {
                    activityCallStatus = null;
                }
                updateRegistration(2, activityCallStatus);
                if (activityCallStatus != null) {
                    activityCallStatusGet = activityCallStatus.get();
                } else {
                    // A missing activity or callStatus yields null, which is passed to setText
                    // unchanged.
                    activityCallStatusGet = null;
                }
            } else {
                activityCallStatusGet = null;
            }
            // The listeners are rebuilt only on a full refresh or a new activity. With a null
            // activity all three stay null, and the writes below then detach the click handlers
            // from their buttons.
            if ((dirtyFlags & 0x500L) != 0 && activity != null) {
                // read activity::closeMenu
                CloseMenuClickListener closeMenuListener;
                if (mActivityCloseMenu == null) {
                    closeMenuListener = new CloseMenuClickListener();
                    mActivityCloseMenu = closeMenuListener;
                } else {
                    closeMenuListener = mActivityCloseMenu;
                }
                // setValue returns the cached listener itself for a non-null activity, so the same
                // object is handed to the view on every pass.
                activityCloseMenu = closeMenuListener.setValue(activity);
                // read activity::showMenu
                ShowMenuClickListener showMenuListener;
                if (mActivityShowMenu == null) {
                    showMenuListener = new ShowMenuClickListener();
                    mActivityShowMenu = showMenuListener;
                } else {
                    showMenuListener = mActivityShowMenu;
                }
                activityShowMenu = showMenuListener.setValue(activity);
                // read activity::onClickedHangup
                HangupClickListener hangupListener;
                if (mActivityHangup == null) {
                    hangupListener = new HangupClickListener();
                    mActivityHangup = hangupListener;
                } else {
                    hangupListener = mActivityHangup;
                }
                activityHangup = hangupListener.setValue(activity);
            } else {
                activityHangup = null;
                activityShowMenu = null;
                activityCloseMenu = null;
            }
            if ((dirtyFlags & 0x540L) != 0) {
                ObservableBoolean activityReconnecting;
                if (activity != null) {
                    // read activity.reconnecting
                    activityReconnecting = activity.reconnecting;
                } else {
                    activityReconnecting = null;
                }
                updateRegistration(6, activityReconnecting);
                boolean activityReconnectingGet;
                if (activityReconnecting != null) {
                    activityReconnectingGet = activityReconnecting.get();
                } else {
                    activityReconnectingGet = false;
                }
                if ((dirtyFlags & 0x540L) != 0) {
                    if (activityReconnectingGet) {
                        dirtyFlags = 0x10000L | dirtyFlags | 0x400000L;
                    } else {
                        dirtyFlags = 0x8000L | dirtyFlags | 0x200000L;
                    }
                }
                // For example, when reconnecting is true menuLayout is shown and hangupButton,
                // remoteRenderer and remoteContainer are hidden; when it is false the reverse
                // applies.
                reconnectingVisibility = activityReconnectingGet ? View.VISIBLE : View.GONE;
                notReconnectingVisibility = activityReconnectingGet ? View.GONE : View.VISIBLE;
            } else {
                notReconnectingVisibility = 0;
                reconnectingVisibility = 0;
            }
        } else {
            activityCallStatusGet = null;
            notReconnectingVisibility = 0;
            activityHangup = null;
            cameraReadyVisibility = 0;
            activityShowMenu = null;
            activityCloseMenu = null;
            reconnectingVisibility = 0;
        }
        String callInfoNameGet;
        // Mask 0x602 covers a full refresh, a new callInfo (0x200) and a change to its name (0x2).
        // The name observer is registered under local field 1.
        if ((dirtyFlags & 0x602L) != 0) {
            ObservableField<String> callInfoName;
            if (callInfo != null) {
                // read callInfo.name
                callInfoName = callInfo.name;
            } else {
                callInfoName = null;
            }
            updateRegistration(1, callInfoName);
            if (callInfoName != null) {
                callInfoNameGet = callInfoName.get();
            } else {
                callInfoNameGet = null;
            }
        } else {
            callInfoNameGet = null;
        }

        // The fixed callbacks and the camera-based visibility depend on no variable, so they are
        // written only on a full refresh.
        if ((dirtyFlags & 0x400L) != 0) {
            this.muteButton.setOnClickListener(mCallback10);
            this.flipCameraButton.setOnClickListener(mCallback12);
            this.flipCameraButton.setVisibility(flipCameraVisibility);
            this.toggleVideoButton.setVisibility(toggleVideoVisibility);
            this.toggleVideoButton.setOnClickListener(mCallback11);
            this.remoteContainer.setOnClickListener(mCallback9);
        }
        if ((dirtyFlags & 0x500L) != 0) {
            this.closeMenuButton.setOnClickListener(activityCloseMenu);
            this.hangupButton.setOnClickListener(activityHangup);
            this.showMenuButton.setOnClickListener(activityShowMenu);
            // endCallFab shares the HangupClickListener with hangupButton, so both call
            // onClickedHangup on the activity.
            this.endCallFab.setOnClickListener(activityHangup);
        }
        if ((dirtyFlags & 0x4a0L) != 0) {
            this.flipCameraButton.setEnabled(callStateIsVideoEnabledGet);
        }
        if ((dirtyFlags & 0x540L) != 0) {
            this.hangupButton.setVisibility(notReconnectingVisibility);
            this.menuLayout.setVisibility(reconnectingVisibility);
            this.remoteRenderer.setVisibility(notReconnectingVisibility);
            this.remoteContainer.setVisibility(notReconnectingVisibility);
        }
        if ((dirtyFlags & 0x490L) != 0) {
            this.toggleVideoButton.setEnabled(callStateIsAudioEnabledGet);
        }
        if ((dirtyFlags & 0x488L) != 0) {
            this.controlsLayout.setVisibility(controlsVisibility);
        }
        if ((dirtyFlags & 0x504L) != 0) {
            TextViewBindingAdapter.setText(this.mboundView12, activityCallStatusGet);
        }
        if ((dirtyFlags & 0x602L) != 0) {
            TextViewBindingAdapter.setText(this.mboundView13, callInfoNameGet);
        }
        if ((dirtyFlags & 0x501L) != 0) {
            this.localBadge.setVisibility(cameraReadyVisibility);
            this.localRenderer.setVisibility(cameraReadyVisibility);
        }
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            case 1: {
                CallController callState = mCallState;
                if (callState != null) {
                    // read callState.swapVideos()
                    callState.swapVideos();
                }
                break;
            }
            case 2: {
                CallActivity activity = mActivity;
                if (activity != null) {
                    // read activity.toggleMute()
                    activity.toggleMute();
                }
                break;
            }
            case 3: {
                CallController callState = mCallState;
                if (callState != null) {
                    // read callState.takeSnapshot()
                    callState.takeSnapshot();
                }
                break;
            }
            case 4: {
                CallActivity activity = mActivity;
                if (activity != null) {
                    // read activity.switchCamera()
                    activity.switchCamera();
                }
                break;
            }
        }
    }
    /**
     * Forwards a click to CallActivity.onClickedHangup. setValue returns null for a null activity,
     * and executeBindings hands that null to the views, so onClick is reached only after a
     * non-null setValue.
     */
    public static class HangupClickListener implements android.view.View.OnClickListener{
        private CallActivity value;
        public HangupClickListener setValue(CallActivity value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onClickedHangup(arg0);
        }
    }
    /**
     * Follows the same pattern as HangupClickListener but forwards to closeMenu, and is attached
     * only to closeMenuButton.
     */
    public static class CloseMenuClickListener implements android.view.View.OnClickListener{
        private CallActivity value;
        public CloseMenuClickListener setValue(CallActivity value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.closeMenu(arg0);
        }
    }
    /**
     * Follows the same pattern but forwards to showMenu, and is attached only to showMenuButton.
     */
    public static class ShowMenuClickListener implements android.view.View.OnClickListener{
        private CallActivity value;
        public ShowMenuClickListener setValue(CallActivity value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.showMenu(arg0);
        }
    }
    /**
     * The root must carry the tag "layout/activity_call_0" set at inflation; any other or missing
     * tag throws a RuntimeException instead of building a binding over the wrong layout.
     */
    public static ActivityCallBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        if (!"layout/activity_call_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityCallBinding(bindingComponent, view);
    }
}
