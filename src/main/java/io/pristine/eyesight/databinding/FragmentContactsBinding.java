/*
 * Binds the contacts fragment layout. The constructor looks up the root CoordinatorLayout, a
 * title, a recycler view and an empty-state text view, then requests an initial rebind. The layout
 * declares no variables and watches no observables. setVariable returns false for every id, and
 * executeBindings only resets the dirty flags. The views are exposed as fields for the owning
 * screen to fill in. The static bind checks the layout tag before construction.
 */
package io.pristine.eyesight.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.CoordinatorLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import io.pristine.eyesight.R;
import io.pristine.eyesight.presentation.view.EmptyCompatRecyclerView;

public class FragmentContactsBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Ids map to slots 1, 2 and 3, while slot 0 of the mapBindings array is the root layout.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.title, 1);
        sViewsWithIds.put(R.id.recycler_view, 2);
        sViewsWithIds.put(R.id.empty_view, 3);
    }

    public final TextView emptyView;
    /**
     * Private, so callers reach the root through the binding's root view rather than through this
     * field.
     */
    private final CoordinatorLayout rootLayout;
    public final EmptyCompatRecyclerView recyclerView;
    public final TextView title;
    /**
     * Starts with all bits set, so hasPendingBindings is true before the first executeBindings.
     */
    private long mDirtyFlags = -1L;

    public FragmentContactsBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 4 slots: the root at index 0 plus three views with ids. Each cast below depends on the
        // matching slot in sViewsWithIds.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.emptyView = (TextView) bindings[3];
        this.rootLayout = (CoordinatorLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.recyclerView = (EmptyCompatRecyclerView) bindings[2];
        this.title = (TextView) bindings[1];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // The single flag 0x1 marks a full invalidation.
            mDirtyFlags = 0x1L;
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
            // With no declared variables, every id lands here and returns false.
            default:
                variableSet = false;
                break;
        }
        return variableSet;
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
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    public static FragmentContactsBinding bind(View view, DataBindingComponent bindingComponent) {
        // Rejects any root whose tag does not match this layout, reporting the tag actually
        // present.
        if (!"layout/fragment_contacts_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentContactsBinding(bindingComponent, view);
    }
}
