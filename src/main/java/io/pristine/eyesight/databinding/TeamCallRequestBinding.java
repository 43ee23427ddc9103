/*
 * Fills a call-request row from a Client. The title and the icon's content description come from
 * item.name, and the description comes from item.lastSeenText(). setItem or setVariable id 5
 * raises flag 0x2 and requests a rebind. executeBindings registers item.name in observable slot 0,
 * so a name change raises only flag 0x1 through onFieldChange. That pass then refreshes the title
 * and the icon's content description while leaving the description text unchanged.
 */
package io.pristine.eyesight.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.pristine.eyesight.api.model.Client;

public class TeamCallRequestBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    public final TextView description;
    private final FrameLayout iconFrame;
    private final ImageView icon;
    private Client item;
    /**
     * Bits: 0x1 means the name changed, 0x2 means the item was replaced, and 0x4 means a full
     * invalidation. The initial -1 marks the binding as pending.
     */
    private long mDirtyFlags = -1L;
    public final TextView title;

    public TeamCallRequestBinding(DataBindingComponent bindingComponent, View root) {
        // One observable slot, number 0, for the item's name field.
        super(bindingComponent, root, 1);
        // Without an id map, all four views are found by position. The root icon frame is at 0,
        // the icon at 1, the title at 2 and the description at 3.
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.description = (TextView) bindings[3];
        this.description.setTag(null);
        this.title = (TextView) bindings[2];
        this.title.setTag(null);
        this.iconFrame = (FrameLayout) bindings[0];
        this.iconFrame.setTag(null);
        this.icon = (ImageView) bindings[1];
        this.icon.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x4L;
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
            case 5:
                setItem((io.pristine.eyesight.api.model.Client) variable);
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    public void setItem(Client item) {
        this.item = item;
        synchronized (this) {
            // Set under the lock that executeBindings uses, so the flag cannot be cleared without
            // being seen.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                // Slot 0 is the only registered observable, so other local ids report no change.
                return onTitleChange((ObservableField<String>) object, fieldId);
        }
        return false;
    }

    private boolean onTitleChange(ObservableField<String> title, int fieldId) {
        switch (fieldId) {
            // Field id 0 marks a change to the value. Any other field id is ignored.
            case 0: {
                synchronized (this) {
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
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String itemDescription = null;
        java.lang.String titleGet = null;
        io.pristine.eyesight.api.model.Client item = this.item;
        android.databinding.ObservableField<java.lang.String> title = null;

        // 0x7 covers every bit, so any change recomputes the title.
        if ((dirtyFlags & 0x7L) != 0) {


            if (item != null) {
                // read item.name
                title = item.name;
            }

            // Registers the current item's name in slot 0. This happens even when the name is
            // null, so the slot tracks the current item only.
            updateRegistration(0, title);


            if (title != null) {
                // read item.name.get()
                titleGet = title.get();
            }

            // the description only depends on the item itself, not on its name
            if ((dirtyFlags & 0x6L) != 0 && item != null) {
                // read item.lastSeenText()
                itemDescription = item.lastSeenText();
            }
        }
        if ((dirtyFlags & 0x7L) != 0) {
            // A null item or a null name sets the title text from null.
            TextViewBindingAdapter.setText(this.title, titleGet);
            // The content description is only set when the build SDK level is at least 4.
            if (getBuildSdkInt() >= 4) {
                this.icon.setContentDescription(titleGet);
            }
        }
        // 0x6 is the item bit plus the invalidation bit. For example, flags 0x1 from a name change
        // gives 0x1 & 0x6 = 0, so the description keeps its earlier text.
        if ((dirtyFlags & 0x6L) != 0) {
            TextViewBindingAdapter.setText(this.description, itemDescription);
        }
    }

    public static TeamCallRequestBinding bind(View view, DataBindingComponent bindingComponent) {
        // The root must carry this layout's tag. Otherwise a RuntimeException reports the tag
        // actually present.
        if (!"layout/team_call_request_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new TeamCallRequestBinding(bindingComponent, view);
    }
}
