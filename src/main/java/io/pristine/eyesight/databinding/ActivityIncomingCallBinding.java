/*
 * Binds the incoming-call screen's views to two variables: an IncomingCallActivity, whose click
 * methods become the accept and decline listeners, and a Client, whose observable name fills the
 * caller name text. The setters and the observable callback only set bits in mDirtyFlags and
 * request a rebind. executeBindings later copies and clears those bits under the object's lock and
 * refreshes only the views whose bits are set. Bit 0x1 tracks the name field, 0x2 the activity,
 * 0x4 the caller model and 0x8 a full refresh. The nested handler classes wrap the activity as
 * View.OnClickListener objects and are reused across rebinds.
 */
package io.pristine.eyesight.databinding;

import android.view.View;

import io.pristine.eyesight.R;

@SuppressWarnings("unchecked")
public class ActivityIncomingCallBinding extends android.databinding.ViewDataBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps layout view ids to slots 4 to 8 of the array built by mapBindings. Slots 0 to 3 are not
     * listed here; they are the views whose tags the constructor clears.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.user_image_view, 4);
        sViewsWithIds.put(R.id.animation_image_view, 5);
        sViewsWithIds.put(R.id.decline_linear_layout, 6);
        sViewsWithIds.put(R.id.decline_text, 7);
        sViewsWithIds.put(R.id.accept_call, 8);
    }
    // views
    public final android.widget.TextView acceptCallText;
    public final android.widget.LinearLayout acceptLayout;
    public final io.pristine.eyesight.presentation.utils.AnimationImageView animationImageView;
    public final android.support.design.widget.FloatingActionButton declineButton;
    public final android.widget.LinearLayout declineLayout;
    public final android.widget.TextView declineText;
    /**
     * Listener objects are created the first time executeBindings needs them and reused on every
     * later rebind. Each rebind only swaps the activity reference inside them.
     */
    private DeclineClickHandler declineHandler;
    private AcceptClickHandler acceptHandler;
    private final android.support.design.widget.AppBarLayout appBarLayout;
    private final android.widget.TextView callerNameText;
    public final android.support.v7.widget.AppCompatImageView userImageView;
    // variables
    private io.pristine.eyesight.presentation.IncomingCallActivity activity;
    /**
     * The caller whose name observable is watched through local field slot 0. Replacing the caller
     * moves that registration to the new model's name on the next rebind.
     */
    private io.pristine.eyesight.api.model.Client callerModel;
    // bit set of bindings that still have to be evaluated
    private long mDirtyFlags = -1L;

    /**
     * Passes 1 as the local field count because one observable, the caller name, is registered in
     * slot 0. The 9 given to mapBindings is the size of the bindings array, one slot for each view
     * index from 0 to 8. invalidateAll runs last, so the first pass sees every view field
     * assigned.
     */
    public ActivityIncomingCallBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.acceptCallText = (android.widget.TextView) bindings[8];
        this.acceptLayout = (android.widget.LinearLayout) bindings[3];
        this.acceptLayout.setTag(null);
        this.animationImageView = (io.pristine.eyesight.presentation.utils.AnimationImageView) bindings[5];
        this.declineButton = (android.support.design.widget.FloatingActionButton) bindings[2];
        this.declineButton.setTag(null);
        this.declineLayout = (android.widget.LinearLayout) bindings[6];
        this.declineText = (android.widget.TextView) bindings[7];
        this.appBarLayout = (android.support.design.widget.AppBarLayout) bindings[0];
        this.appBarLayout.setTag(null);
        this.callerNameText = (android.widget.TextView) bindings[1];
        this.callerNameText.setTag(null);
        this.userImageView = (android.support.v7.widget.AppCompatImageView) bindings[4];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Replaces the flags rather than ORing them. Bit 0x8 is part of both masks used in
        // executeBindings (0xa and 0xd), so this one bit alone refreshes the listeners and the
        // caller name.
        synchronized(this) {
                mDirtyFlags = 0x8L;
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
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setActivity((io.pristine.eyesight.presentation.IncomingCallActivity) variable);
        }
        else if (5 == variableId) {
            setCallerModel((io.pristine.eyesight.api.model.Client) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Assigns the field before raising bit 0x2, so the rebind that follows reads the new activity.
     * A null activity clears both click listeners on the next pass.
     */
    public void setActivity(io.pristine.eyesight.presentation.IncomingCallActivity Activity) {
        this.activity = Activity;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    /**
     * Raises bit 0x4, which is only in mask 0xd. As a result, only the name registration and the
     * name text are redone, and the click listeners stay as they are.
     */
    public void setCallerModel(io.pristine.eyesight.api.model.Client CallerModel) {
        this.callerModel = CallerModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onCallerNameChanged((android.databinding.ObservableField<String>) object, fieldId);
        }
        return false;
    }
    /**
     * Only field id 0 marks the name dirty with bit 0x1, and returning true signals that a rebind
     * is needed. Any other field id is ignored.
     */
    private boolean onCallerNameChanged(android.databinding.ObservableField<String> callerModelName, int fieldId) {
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

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String callerModelName = null;
        io.pristine.eyesight.presentation.IncomingCallActivity activity = this.activity;
        io.pristine.eyesight.api.model.Client callerModel = this.callerModel;
        android.databinding.ObservableField<String> callerModelName1 = null;
        View.OnClickListener acceptCallActivityOnClickAccept = null;
        io.pristine.eyesight.databinding.ActivityIncomingCallBinding.DeclineClickHandler declineCallActivityOnClickedDeclineAndroidViewViewJava = null;

        // Mask 0xa is the activity bit 0x2 plus the full-refresh bit 0x8. With a null activity,
        // neither handler is fetched, so both listener locals stay null and the views lose their
        // click handling.
        if ((dirtyFlags & 0xaL) != 0) {



                // Each handler is created once and then pointed at the current activity.
                // setActivity returns the handler itself because the activity here is non-null.
                if (activity != null) {
                    // read activity::onClickAccept
                    acceptCallActivityOnClickAccept = (((acceptHandler == null) ? (acceptHandler = new io.pristine.eyesight.databinding.ActivityIncomingCallBinding.AcceptClickHandler()) : acceptHandler).setActivity(activity))
                ;
                    // read activity::onClickedDecline
                    declineCallActivityOnClickedDeclineAndroidViewViewJava = (((declineHandler == null) ? (declineHandler = new io.pristine.eyesight.databinding.ActivityIncomingCallBinding.DeclineClickHandler()) : declineHandler).setActivity(activity));
                }
        }
        // Mask 0xd is the name bit 0x1, the caller-model bit 0x4 and bit 0x8. Example: a name
        // change alone gives flags 0x1. Then 0x1 & 0xa is 0, so the listeners are skipped, while
        // 0x1 & 0xd is nonzero, so the text is read again.
        if ((dirtyFlags & 0xdL) != 0) {



                if (callerModel != null) {
                    // read callerModel.name
                    callerModelName1 = callerModel.name;
                }
                // Runs even when the field is null. This drops any observer left on a previous
                // caller's name, so only the current caller can set bit 0x1.
                updateRegistration(0, callerModelName1);


                // A missing model or name leaves callerModelName null, and that null is what
                // setText receives below.
                if (callerModelName1 != null) {
                    // read callerModel.name.get()
                    callerModelName = callerModelName1.get();
                }
        }
        // Views are written only after all values are computed, under the same masks as the reads
        // above. A view therefore changes only when its group was dirty.
        if ((dirtyFlags & 0xaL) != 0) {

            this.acceptLayout.setOnClickListener(acceptCallActivityOnClickAccept);
            this.declineButton.setOnClickListener(declineCallActivityOnClickedDeclineAndroidViewViewJava);
        }
        if ((dirtyFlags & 0xdL) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.callerNameText, callerModelName);
        }
    }
    public static ActivityIncomingCallBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // Rejects any view whose tag is not this layout's marker, before any cast happens. The
        // exception message includes the tag that was found.
        if (!"layout/activity_incoming_call_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityIncomingCallBinding(bindingComponent, view);
    }

    /**
     * Adapts the activity's onClickedDecline to View.OnClickListener. setActivity returns null for
     * a null activity, so no listener is installed around a missing target.
     */
    public static class DeclineClickHandler implements android.view.View.OnClickListener{
        private io.pristine.eyesight.presentation.IncomingCallActivity value;
        public DeclineClickHandler setActivity(io.pristine.eyesight.presentation.IncomingCallActivity value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.value.onClickedDecline(view);
        }
    }
    /**
     * Follows the same pattern for onClickAccept. This handler is installed on the accept layout
     * instead of a button.
     */
    public static class AcceptClickHandler implements android.view.View.OnClickListener{
        private io.pristine.eyesight.presentation.IncomingCallActivity value;
        public AcceptClickHandler setActivity(io.pristine.eyesight.presentation.IncomingCallActivity value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.value.onClickAccept(view);
        }
    }
}
