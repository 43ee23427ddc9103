package io.pristine.eyesight.databinding;

import android.view.View;

import io.pristine.eyesight.R;

@SuppressWarnings("unchecked")
public class ActivitySelectAndViewAttachmentsBinding extends android.databinding.ViewDataBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps ids to slots 2 to 5. Slot 0 (the coordinator layout) and slot 1 (the upload button)
        // are the tagged views whose tags the constructor clears.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.attachments_recycler_view, 2);
        sViewsWithIds.put(R.id.empty_state, 3);
        sViewsWithIds.put(R.id.app_bar_layout, 4);
        sViewsWithIds.put(R.id.app_bar, 5);
    }
    // views
    public final android.support.v7.widget.AppCompatTextView emptyStateText;
    public final android.support.v7.widget.Toolbar toolbar;
    public final io.pristine.eyesight.presentation.view.EmptyCompatRecyclerView attachmentsRecyclerView;
    public final android.support.design.widget.CoordinatorLayout coordinatorLayout;
    public final android.support.design.widget.FloatingActionButton uploadButton;
    /**
     * Reused on every rebind, so a change of activity only swaps the reference it holds.
     */
    private UploadClickHandler uploadHandler;
    public final android.support.design.widget.AppBarLayout appBarLayout;
    // variables
    private io.pristine.eyesight.presentation.SelectAndViewAttachments activity;
    // bit set of bindings that still have to be evaluated
    private long mDirtyFlags = -1L;

    public ActivitySelectAndViewAttachmentsBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Uses zero local fields since nothing observable is bound. The array has 6 slots, one for
        // each view index from 0 to 5.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.emptyStateText = (android.support.v7.widget.AppCompatTextView) bindings[3];
        this.toolbar = (android.support.v7.widget.Toolbar) bindings[5];
        this.attachmentsRecyclerView = (io.pristine.eyesight.presentation.view.EmptyCompatRecyclerView) bindings[2];
        this.uploadButton = (android.support.design.widget.FloatingActionButton) bindings[1];
        this.uploadButton.setTag(null);
        this.coordinatorLayout = (android.support.design.widget.CoordinatorLayout) bindings[0];
        this.coordinatorLayout.setTag(null);
        this.appBarLayout = (android.support.design.widget.AppBarLayout) bindings[4];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 sits in the 0x3 mask read by executeBindings, so it alone reapplies the
                // upload listener.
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
            setActivity((io.pristine.eyesight.presentation.SelectAndViewAttachments) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Writes the field before raising bit 0x1, so the following pass reads the new activity.
     */
    public void setActivity(io.pristine.eyesight.presentation.SelectAndViewAttachments Activity) {
        this.activity = Activity;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The switch is empty because nothing is registered, so every field change returns false.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshots and zeroes the flags under the lock, so a setActivity call made mid-pass
        // schedules another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        io.pristine.eyesight.presentation.SelectAndViewAttachments activity = this.activity;
        io.pristine.eyesight.databinding.ActivitySelectAndViewAttachmentsBinding.UploadClickHandler uploadSelectAndViewAttachmentsActivityOnClickUploadAndroidViewViewJava = null;

        // Mask 0x3 covers an activity change and a full refresh. A null activity leaves the
        // listener local null, which clears the button's listener.
        if ((dirtyFlags & 0x3L) != 0) {



                if (activity != null) {
                    // read activity::onClickUpload
                    uploadSelectAndViewAttachmentsActivityOnClickUploadAndroidViewViewJava = (((uploadHandler == null) ? (uploadHandler = new io.pristine.eyesight.databinding.ActivitySelectAndViewAttachmentsBinding.UploadClickHandler()) : uploadHandler).setActivity(activity));
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // Written only when mask 0x3 is dirty, after the listener has been resolved above.
            this.uploadButton.setOnClickListener(uploadSelectAndViewAttachmentsActivityOnClickUploadAndroidViewViewJava);
        }
    }
    public static ActivitySelectAndViewAttachmentsBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // Rejects any view whose tag is not this layout's marker.
        if (!"layout/activity_select_and_view_attachments_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivitySelectAndViewAttachmentsBinding(bindingComponent, view);
    }

    /**
     * Forwards clicks to onClickUpload. setActivity returns null for a null activity, so no
     * listener is installed without a target.
     */
    public static class UploadClickHandler implements android.view.View.OnClickListener{
        private io.pristine.eyesight.presentation.SelectAndViewAttachments value;
        public UploadClickHandler setActivity(io.pristine.eyesight.presentation.SelectAndViewAttachments value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.value.onClickUpload(view);
        }
    }
}
