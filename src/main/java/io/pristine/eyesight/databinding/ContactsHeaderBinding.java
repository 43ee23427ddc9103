/*
 * Binds the contacts header layout. It resolves the root frame, an AnimationImageView and a cancel
 * button into public fields for callers to use directly. There are no variables or observables.
 * setVariable rejects every id, onFieldChange never reports a change, and executeBindings only
 * clears the dirty flags. The static bind checks the root's layout tag before it builds the
 * binding.
 */
package io.pristine.eyesight.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import io.pristine.eyesight.R;
import io.pristine.eyesight.presentation.utils.AnimationImageView;

public class ContactsHeaderBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Ids map to slots 1 and 2 of the mapBindings array, and slot 0 holds the root frame.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.animation_image_view, 1);
        sViewsWithIds.put(R.id.cancel_button, 2);
    }

    public final AnimationImageView animationImageView;
    public final Button cancelButton;
    public final FrameLayout root;
    /**
     * Begins as -1, so the binding counts as pending until executeBindings first clears it.
     */
    private long mDirtyFlags = -1L;

    public ContactsHeaderBinding(DataBindingComponent bindingComponent, View root) {
        // 0 observable slots, because nothing in this layout is watched for changes.
        super(bindingComponent, root, 0);
        // 3 slots: the root plus the two views with ids. The casts below index into this array by
        // those slot numbers.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.animationImageView = (AnimationImageView) bindings[1];
        this.cancelButton = (Button) bindings[2];
        this.root = (FrameLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x1 is the only flag used, and it stands for a full invalidation.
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
            // No variable ids are accepted, so every call returns false.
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

    public static ContactsHeaderBinding bind(View view, DataBindingComponent bindingComponent) {
        // A view whose tag is not this layout's tag makes bind throw, and the message includes the
        // tag it found.
        if (!"layout/contacts_header_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ContactsHeaderBinding(bindingComponent, view);
    }
}
