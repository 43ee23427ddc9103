/*
 * Shows a contact's summary text in a single text view. Setting a Client through setContact or
 * setVariable raises flag 0x2 and requests a rebind. executeBindings reads contact.summary,
 * registers that ObservableField in observable slot 0 and copies its value into the view. Later
 * changes to the summary come back through onFieldChange and onNameChange, which raise flag 0x1.
 * The next executeBindings then reapplies the text.
 */
package io.pristine.eyesight.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.util.SparseIntArray;
import android.view.View;

import io.pristine.eyesight.api.model.Client;

public class ContactBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    public final AppCompatTextView contactName;
    private Client contact;
    /**
     * Bit layout: 0x1 means the summary field changed, 0x2 means the contact was replaced, and 0x4
     * means a full invalidation. The initial -1 counts as pending before the first bind.
     */
    private long mDirtyFlags = -1L;

    public ContactBinding(DataBindingComponent bindingComponent, View root) {
        // The 1 reserves one observable slot, number 0, for the summary field that is registered
        // in executeBindings.
        super(bindingComponent, root, 1);
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 1,
                sIncludes, sViewsWithIds);
        // With no id map, the array has a single entry: the root text view itself.
        this.contactName = (AppCompatTextView) bindings[0];
        this.contactName.setTag(null);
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
                setContact((io.pristine.eyesight.api.model.Client) variable);
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    public void setContact(Client contact) {
        this.contact = contact;
        // The flag is set under the same lock that executeBindings uses to read and clear it, so
        // the change cannot slip between that read and that clear.
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                // Slot 0 is the only registered observable, so any other local id is ignored and
                // reports no change.
                return onNameChange((ObservableField<Spannable>) object, fieldId);
        }
        return false;
    }

    private boolean onNameChange(ObservableField<Spannable> name, int fieldId) {
        switch (fieldId) {
            // Field id 0 is treated as a change to the field's value. Any other id returns false
            // and leaves the flags alone.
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
        io.pristine.eyesight.api.model.Client contact = this.contact;
        Spannable contactName = null;

        // 0x7 covers every bit, so each kind of change recomputes the text. For example, a summary
        // change gives flags 0x1, and 0x1 & 0x7 is not 0.
        if ((dirtyFlags & 0x7L) != 0) {
            android.databinding.ObservableField<android.text.Spannable> name = null;

            if (contact != null) {
                // read contact.summary
                name = contact.summary;
            }

            // Runs even when name is null. Slot 0 therefore always reflects the current contact's
            // summary rather than a previous contact's.
            updateRegistration(0, name);

            if (name != null) {
                // read contact.summary.get()
                contactName = name.get();
            }
        }
        if ((dirtyFlags & 0x7L) != 0) {
            // If the contact or its summary is null, contactName stays null and the view's text is
            // set from null.
            TextViewBindingAdapter.setText(this.contactName, contactName);
        }
    }

    public static ContactBinding bind(View view, DataBindingComponent bindingComponent) {
        // The root must carry this layout's tag. Otherwise a RuntimeException reports the tag that
        // was found.
        if (!"layout/contact_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ContactBinding(bindingComponent, view);
    }
}
