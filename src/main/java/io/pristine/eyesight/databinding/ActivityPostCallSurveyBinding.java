package io.pristine.eyesight.databinding;

import android.view.View;

import io.pristine.eyesight.R;

@SuppressWarnings("unchecked")
public class ActivityPostCallSurveyBinding extends android.databinding.ViewDataBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Maps the web view id to slot 1 and the toolbar id to slot 2. Slot 0 is the root, whose
        // tag the constructor clears.
        sViewsWithIds.put(R.id.post_call_survey, 1);
        sViewsWithIds.put(R.id.app_bar, 2);
    }
    // views
    public final android.support.design.widget.CoordinatorLayout coordinatorLayout;
    public final android.webkit.WebView webView;
    public final android.support.v7.widget.Toolbar toolbar;
    // bit set of bindings that still have to be evaluated
    private long mDirtyFlags = -1L;

    public ActivityPostCallSurveyBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Uses zero local fields and a 3-slot array, one slot for each view index.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.coordinatorLayout = (android.support.design.widget.CoordinatorLayout) bindings[0];
        this.coordinatorLayout.setTag(null);
        this.webView = (android.webkit.WebView) bindings[1];
        this.toolbar = (android.support.v7.widget.Toolbar) bindings[2];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x1 is the only flag. It stays set until the next executeBindings clears it,
                // and that is all hasPendingBindings observes.
                mDirtyFlags = 0x1L;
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
        // Every variable id is rejected, since this layout declares none.
        boolean variableSet = false;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Only clears the flags; no view is updated because nothing here is tied to data.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    public static ActivityPostCallSurveyBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // Throws when the view's tag does not match this layout's marker.
        if (!"layout/activity_post_call_survey_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityPostCallSurveyBinding(bindingComponent, view);
    }

}
