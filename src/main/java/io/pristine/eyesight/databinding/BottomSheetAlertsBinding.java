/*
 * Binds the alerts bottom-sheet layout. The constructor resolves the root scroll view and four
 * views with ids into public fields, then marks the binding fully dirty and requests a rebind. A
 * ClientCacheImpl can be passed in through setVariable or setAlerts and is kept in a field.
 * executeBindings only consumes the dirty flags and writes nothing to the views. The static bind
 * checks the root's layout tag before it builds the binding.
 */
package io.pristine.eyesight.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatTextView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.cache.ClientCacheImpl;
import io.pristine.eyesight.presentation.view.EmptyCompatRecyclerView;

public class BottomSheetAlertsBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the array that mapBindings returns. Slot 0 is the root, so
     * these ids take slots 1 to 4.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.alert_header_frame, 1);
        sViewsWithIds.put(R.id.alert_header_view, 2);
        sViewsWithIds.put(R.id.recycler_view, 3);
        sViewsWithIds.put(R.id.empty_state, 4);
    }

    public final FrameLayout alertHeaderFrame;
    public final AppCompatTextView alertHeaderView;
    public final LinearLayout emptyState;
    private ClientCacheImpl alerts;
    /**
     * Starts with every bit set, so hasPendingBindings reports true until the first
     * executeBindings resets it to 0.
     */
    private long mDirtyFlags = -1L;
    public final NestedScrollView scrollView;
    public final EmptyCompatRecyclerView recyclerView;

    public BottomSheetAlertsBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // The size of 5 covers the root at index 0 plus the four views with ids. The casts below
        // rely on these slot numbers matching sViewsWithIds.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.alertHeaderFrame = (FrameLayout) bindings[1];
        this.alertHeaderView = (AppCompatTextView) bindings[2];
        this.emptyState = (LinearLayout) bindings[4];
        this.scrollView = (NestedScrollView) bindings[0];
        // Clears the root's tag after mapBindings has used it to locate the root.
        this.scrollView.setTag(null);
        this.recyclerView = (EmptyCompatRecyclerView) bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x2 is the only flag this layout sets, and it means a full invalidation.
            mDirtyFlags = 0x2L;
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
            // Variable id 3 selects alerts. Any other id falls to default and returns false, which
            // tells the caller this layout has no such variable.
            case 3:
                setAlerts((io.pristine.eyesight.api.cache.ClientCacheImpl) variable);
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    public void setAlerts(io.pristine.eyesight.api.cache.ClientCacheImpl Alerts) {
        this.alerts = Alerts;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default:
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Copies and clears the flags under the lock, so a change flagged during this pass
            // waits for the next rebind instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    public static BottomSheetAlertsBinding bind(View view, DataBindingComponent bindingComponent) {
        // The root must carry this exact layout tag. Any other tag, including null, throws a
        // RuntimeException that reports the tag actually found.
        if (!"layout/bottom_sheet_alerts_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new BottomSheetAlertsBinding(bindingComponent, view);
    }
}
