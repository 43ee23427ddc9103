/*
 * Drives the network-issues header from an EyeSightApiService. Setting the service through
 * setService or setVariable id 2 raises flag 0x4. executeBindings then reads service.loading into
 * observable slot 0 and service.statusText into slot 1. loading decides whether the root layout is
 * VISIBLE or GONE, and statusText fills the message text view. Each observable reports changes
 * through onFieldChange to its own handler. Each handler raises its own bit, so a later pass
 * refreshes only the part whose input changed, unless the service itself or a full invalidation
 * marks both parts.
 */
package io.pristine.eyesight.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.presentation.utils.AnimationImageView;

public class NetworkIssuesHeaderBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * The ids take slots 2 to 4. Slot 0 is the root and slot 1 is the text view, which are found
     * without ids.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.animation_image_view, 2);
        sViewsWithIds.put(R.id.cancel_button, 3);
        sViewsWithIds.put(R.id.no_network_text_frame, 4);
    }

    public final AnimationImageView animationImageView;
    public final Button cancelButton;
    public final RelativeLayout rootLayout;
    public final TextView noNetworkText;
    public final FrameLayout noNetworkTextFrame;
    private EyeSightApiService service;
    /**
     * Bits: 0x1 means loading changed, 0x2 means statusText changed, 0x4 means the service was
     * replaced, and 0x8 means a full invalidation. Initially -1, which counts as pending.
     */
    private long mDirtyFlags = -1L;

    public NetworkIssuesHeaderBinding(DataBindingComponent bindingComponent, View root) {
        // Two observable slots: 0 for loading and 1 for statusText, matching the cases in
        // onFieldChange.
        super(bindingComponent, root, 2);
        // 5 entries: the root, the message text view, then the three views with ids. The casts
        // below use those indices.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.animationImageView = (AnimationImageView) bindings[2];
        this.cancelButton = (Button) bindings[3];
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.noNetworkText = (TextView) bindings[1];
        this.noNetworkText.setTag(null);
        this.noNetworkTextFrame = (FrameLayout) bindings[4];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x8 is the highest input bit, and it lies in both masks used by executeBindings, so
            // a full invalidation refreshes visibility and text.
            mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        switch (variableId) {
            case 2:
                setService((io.pristine.eyesight.api.service.EyeSightApiService) variable);
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    public void setService(io.pristine.eyesight.api.service.EyeSightApiService Service) {
        this.service = Service;
        synchronized (this) {
            // 0x4 is in both 0xd and 0xe, so a new service recomputes both the visibility and the
            // text.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                // Slot 0 holds service.loading, and slot 1 holds service.statusText.
                return onVisibleChange((ObservableBoolean) object, fieldId);
            case 1:
                return onTextChange((ObservableField<String>) object, fieldId);
        }
        return false;
    }

    private boolean onVisibleChange(ObservableBoolean visible, int fieldId) {
        switch (fieldId) {
            // Field id 0 marks a change to the value. Other ids leave the flags unchanged.
            case 0: {
                synchronized (this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    private boolean onTextChange(ObservableField<String> text, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized (this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.databinding.ObservableBoolean visible = null;
        int visibleVisibilityGone = 0;
        boolean visibleGet = false;
        java.lang.String textGet = null;
        io.pristine.eyesight.api.service.EyeSightApiService service = this.service;
        android.databinding.ObservableField<java.lang.String> text = null;

        // 0xf is the union of all four input bits. It gates the whole recomputation before the two
        // narrower masks split the work.
        if ((dirtyFlags & 0xfL) != 0) {


            // 0xd is 0x1, 0x4 and 0x8 combined. A change to statusText alone gives flags 0x2, and
            // 0x2 & 0xd is 0, so this branch is skipped.
            if ((dirtyFlags & 0xdL) != 0) {

                if (service != null) {
                    // read service.loading
                    visible = service.loading;
                }

                // Registers the current service's loading field in slot 0. This happens even when
                // that field is null, so the slot never points at a previous service's field.
                updateRegistration(0, visible);


                if (visible != null) {
                    // read service.loading.get()
                    visibleGet = visible.get();
                }
                if ((dirtyFlags & 0xdL) != 0) {
                    if (visibleGet) {
                        dirtyFlags |= 0x20L;
                    } else {
                        dirtyFlags |= 0x10L;
                    }
                }

                // read service.loading.get() ? View.VISIBLE : View.GONE
                visibleVisibilityGone = ((visibleGet) ? (View.VISIBLE) : (View.GONE));
            }
            // 0xe is 0x2, 0x4 and 0x8 combined, so a change to loading alone, flags 0x1, does not
            // touch the text.
            if ((dirtyFlags & 0xeL) != 0) {

                if (service != null) {
                    // read service.statusText
                    text = service.statusText;
                }

                // Registers the current service's statusText in slot 1. Its changes are routed to
                // onTextChange.
                updateRegistration(1, text);


                if (text != null) {
                    // read service.statusText.get()
                    textGet = text.get();
                }
            }
        }
        if ((dirtyFlags & 0xdL) != 0) {
            // Hides or shows the whole header rather than just the message text.
            this.rootLayout.setVisibility(visibleVisibilityGone);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            // textGet is null when the service or statusText is null, and the view's text is set
            // from that null.
            TextViewBindingAdapter.setText(this.noNetworkText, textGet);
        }
    }

    public static NetworkIssuesHeaderBinding bind(View view, DataBindingComponent bindingComponent) {
        // A root without this layout's tag makes bind throw, and the message includes the tag it
        // saw.
        if (!"layout/network_issues_header_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new NetworkIssuesHeaderBinding(bindingComponent, view);
    }
}
