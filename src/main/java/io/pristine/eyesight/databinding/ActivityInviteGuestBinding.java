package io.pristine.eyesight.databinding;

import android.view.View;

import io.pristine.eyesight.R;

@SuppressWarnings("unchecked")
public class ActivityInviteGuestBinding extends android.databinding.ViewDataBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps view ids to slots 2 to 8. Slots 0 and 1, the root layout and the send button, are the
     * tagged views whose tags the constructor clears.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.main_message, 2);
        sViewsWithIds.put(R.id.input_layout_email, 3);
        sViewsWithIds.put(R.id.edit_text_email, 4);
        sViewsWithIds.put(R.id.input_layout_name, 5);
        sViewsWithIds.put(R.id.edit_text_name, 6);
        sViewsWithIds.put(R.id.app_bar_layout, 7);
        sViewsWithIds.put(R.id.app_bar, 8);
    }
    // views
    public final android.widget.TextView mainMessageText;
    public final android.support.design.widget.TextInputLayout emailInputLayout;
    public final android.support.design.widget.TextInputLayout nameInputLayout;
    public final android.support.v7.widget.AppCompatEditText emailEditText;
    public final android.support.v7.widget.AppCompatEditText nameEditText;
    public final android.support.design.widget.AppBarLayout appBarLayout;
    public final android.widget.RelativeLayout rootLayout;
    public final android.support.v7.widget.Toolbar toolbar;
    public final android.support.v7.widget.AppCompatButton sendButton;
    /**
     * Reused across rebinds, so a change of activity only swaps the reference held inside it.
     */
    private SendInviteClickHandler sendHandler;
    // variables
    private io.pristine.eyesight.presentation.guests.InviteGuestActivity activity;
    // bit set of bindings that still have to be evaluated
    private long mDirtyFlags = -1L;

    public ActivityInviteGuestBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Uses zero local fields because nothing observable is bound. mapBindings fills a 9-slot
        // array, one slot for each view index from 0 to 8.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.mainMessageText = (android.widget.TextView) bindings[2];
        this.emailInputLayout = (android.support.design.widget.TextInputLayout) bindings[3];
        this.nameInputLayout = (android.support.design.widget.TextInputLayout) bindings[5];
        this.emailEditText = (android.support.v7.widget.AppCompatEditText) bindings[4];
        this.nameEditText = (android.support.v7.widget.AppCompatEditText) bindings[6];
        this.appBarLayout = (android.support.design.widget.AppBarLayout) bindings[7];
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.toolbar = (android.support.v7.widget.Toolbar) bindings[8];
        this.sendButton = (android.support.v7.widget.AppCompatButton) bindings[1];
        this.sendButton.setTag(null);
        setRootTag(root);
        // Runs last, so the first binding pass sees every view field assigned.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 is part of the 0x3 mask in executeBindings, so this single bit is enough
                // to reapply the send listener.
                mDirtyFlags = 0x2L;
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
            setActivity((io.pristine.eyesight.presentation.guests.InviteGuestActivity) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * The field is written before bit 0x1 is raised, so the pass that follows reads the new
     * activity.
     */
    public void setActivity(io.pristine.eyesight.presentation.guests.InviteGuestActivity Activity) {
        this.activity = Activity;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The switch is empty because no observable is registered, so every field change returns
        // false and no rebind is requested.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and zeroes the flags under the lock, so a setActivity call made during binding
        // schedules a fresh pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        io.pristine.eyesight.presentation.guests.InviteGuestActivity activity = this.activity;
        io.pristine.eyesight.databinding.ActivityInviteGuestBinding.SendInviteClickHandler sendInviteGuestActivityOnSendInviteClickedAndroidViewViewJava = null;

        // Mask 0x3 covers an activity change and a full refresh. A null activity leaves the local
        // listener null, which then clears the button's listener.
        if ((dirtyFlags & 0x3L) != 0) {



                if (activity != null) {
                    // read activity::onSendInviteClicked
                    sendInviteGuestActivityOnSendInviteClickedAndroidViewViewJava = (((sendHandler == null) ? (sendHandler = new io.pristine.eyesight.databinding.ActivityInviteGuestBinding.SendInviteClickHandler()) : sendHandler).setActivity(activity));
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // Applied under the same mask as the read above, so the button is only touched when
            // its group was dirty.
            this.sendButton.setOnClickListener(sendInviteGuestActivityOnSendInviteClickedAndroidViewViewJava);
        }
    }
    public static ActivityInviteGuestBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // Throws unless the view carries this layout's tag, so a mismatched view fails before any
        // cast.
        if (!"layout/activity_invite_guest_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityInviteGuestBinding(bindingComponent, view);
    }

    /**
     * Forwards clicks to onSendInviteClicked. setActivity returns null for a null activity, so no
     * listener is ever installed without a target.
     */
    public static class SendInviteClickHandler implements android.view.View.OnClickListener{
        private io.pristine.eyesight.presentation.guests.InviteGuestActivity value;
        public SendInviteClickHandler setActivity(io.pristine.eyesight.presentation.guests.InviteGuestActivity value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.value.onSendInviteClicked(view);
        }
    }
}
