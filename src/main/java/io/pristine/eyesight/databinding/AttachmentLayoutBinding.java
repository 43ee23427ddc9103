package io.pristine.eyesight.databinding;

import android.view.View;

import io.pristine.eyesight.R;

@SuppressWarnings("unchecked")
public class AttachmentLayoutBinding extends android.databinding.ViewDataBinding {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Only the image view is mapped by id, to slot 3. Slots 0 to 2 are the tagged root,
        // progress view and name text.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.attachment_image_view, 3);
    }
    // views
    public final android.widget.ImageView attachmentImageView;
    public final android.widget.TextView nameText;
    public final io.pristine.eyesight.presentation.view.DonutProgressView progressView;
    private final io.pristine.eyesight.presentation.view.SquareFrameLayout rootLayout;
    /**
     * A single listener instance, reused on every rebind and pointed at whichever holder is
     * current.
     */
    private AttachmentClickHandler clickListener;
    // variables
    private io.pristine.eyesight.api.model.Snapshot attachment;
    /**
     * Receives tile clicks through onEditClick. A null holder clears the tile's listener on the
     * next pass.
     */
    private io.pristine.eyesight.presentation.AttachmentViewHolder clickHandler;
    // bit set of bindings that still have to be evaluated
    private long mDirtyFlags = -1L;

    public AttachmentLayoutBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The three local field slots hold the bytesReceived, failed and complete observables that
        // executeBindings registers.
        super(bindingComponent, root, 3);
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.attachmentImageView = (android.widget.ImageView) bindings[3];
        this.progressView = (io.pristine.eyesight.presentation.view.DonutProgressView) bindings[1];
        this.progressView.setTag(null);
        this.rootLayout = (io.pristine.eyesight.presentation.view.SquareFrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.nameText = (android.widget.TextView) bindings[2];
        this.nameText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x20 is in every mask read later (0x28, 0x29, 0x2e and 0x30), so it alone
                // refreshes every view.
                mDirtyFlags = 0x20L;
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
        // Id 8 goes to setAttachment and id 10 goes to setClickHandler. Any other id returns
        // false.
        boolean variableSet = true;
        if (8 == variableId) {
            setAttachment((io.pristine.eyesight.api.model.Snapshot) variable);
        }
        else if (10 == variableId) {
            setClickHandler((io.pristine.eyesight.presentation.AttachmentViewHolder) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Raises 0x8, which is in masks 0x28, 0x29 and 0x2e. A new snapshot therefore refreshes the
     * label, max, progress and visibility, but not the click listener.
     */
    public void setAttachment(io.pristine.eyesight.api.model.Snapshot Attachment) {
        this.attachment = Attachment;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    /**
     * Raises 0x10, which only mask 0x30 contains, so a new holder changes nothing but the click
     * listener.
     */
    public void setClickHandler(io.pristine.eyesight.presentation.AttachmentViewHolder ClickHandler) {
        this.clickHandler = ClickHandler;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onProgressChanged((android.databinding.ObservableInt) object, fieldId);
            case 1 :
                return onSelectedChanged((android.databinding.ObservableBoolean) object, fieldId);
            case 2 :
                return onHiddenChanged((android.databinding.ObservableBoolean) object, fieldId);
        }
        return false;
    }
    /**
     * Sets 0x1, which only the 0x29 group uses. A byte-count change therefore reaches bindProgress
     * alone.
     */
    private boolean onProgressChanged(android.databinding.ObservableInt progress, int fieldId) {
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
    /**
     * Sets 0x2, which is part of mask 0x2e, so the visibility decision is redone.
     */
    private boolean onSelectedChanged(android.databinding.ObservableBoolean selected, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Called for the complete observable in slot 2. Its bit 0x4 also falls in 0x2e, so a change in
     * completion redoes the visibility decision.
     */
    private boolean onHiddenChanged(android.databinding.ObservableBoolean hidden, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copies and zeroes the flags under the lock and then works only on the local copy. The
        // bits it adds later (0x40 and above) therefore never reach mDirtyFlags.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.databinding.ObservableInt progress = null;
        io.pristine.eyesight.api.model.Snapshot attachment = this.attachment;
        // These defaults apply when the snapshot or an observable is null: zero progress and size,
        // a null label and not failed.
        int progressViewBytesReceived = 0;
        int attachmentExpectedSize = 0;
        io.pristine.eyesight.presentation.AttachmentViewHolder clickHandler = this.clickHandler;
        java.lang.String attachmentLabel = null;
        boolean attachmentFailed = false;
        boolean progressViewHidden = false;
        int progressViewVisibility = 0;
        io.pristine.eyesight.databinding.AttachmentLayoutBinding.AttachmentClickHandler clickHandlerOnEditClickAndroidViewViewJava = null;

        // The outer mask 0x2f gathers every snapshot-related bit, and the inner masks split the
        // work. Flags of 0x1 from a byte update skip the label and visibility steps.
        if ((dirtyFlags & 0x2fL) != 0) {
                if ((dirtyFlags & 0x28L) != 0) {

                        // A null snapshot leaves the label null and the expected size at 0, and
                        // bindMax then receives that 0.
                        if (attachment != null) {
                            // read attachment.label
                            attachmentLabel = attachment.getLabel();
                            // read attachment.expectedSize
                            attachmentExpectedSize = attachment.expectedSize;
                        }
                }
                if ((dirtyFlags & 0x29L) != 0) {


                        if (attachment != null) {
                            // read attachment.bytesReceived
                            progress = attachment.bytesReceived;
                        }
                        // Runs even for a null observable, so an observer left on a previous
                        // snapshot's counter is removed.
                        updateRegistration(0, progress);


                        if (progress != null) {
                            // read attachment.bytesReceived.get()
                            progressViewBytesReceived = progress.get();
                        }
                }
                if ((dirtyFlags & 0x2eL) != 0) {
                        android.databinding.ObservableBoolean failed = null;

                        if (attachment != null) {
                            // read attachment.failed
                            failed = attachment.failed;
                        }
                        // Does the same for the failed observable in slot 1.
                        updateRegistration(1, failed);


                        if (failed != null) {
                            // read attachment.failed.get()
                            attachmentFailed = failed.get();
                        }
                        // Records the failed result as a local bit: 0x80 when failed and 0x40
                        // otherwise. Only 0x40 is tested afterwards, to decide whether complete is
                        // read.
                        if ((dirtyFlags & 0x2eL) != 0) {
                            if (attachmentFailed) {
                                    dirtyFlags |= 0x80L;
                            } else {
                                    dirtyFlags |= 0x40L;
                            }
                        }
                }
        }
        // Mask 0x30 is the holder bit plus the full refresh. A null holder leaves the listener
        // local null, and the tile then loses click handling.
        if ((dirtyFlags & 0x30L) != 0) {


                if (clickHandler != null) {
                    // read clickHandler::onEditClick
                    clickHandlerOnEditClickAndroidViewViewJava = (((clickListener == null) ? (clickListener = new io.pristine.eyesight.databinding.AttachmentLayoutBinding.AttachmentClickHandler()) : clickListener).setHandler(clickHandler));
                }
        }
        // attachment.complete is only read while the attachment has not failed
        if ((dirtyFlags & 0x40L) != 0) {
                // Registering complete in slot 2 lets a later change in completion set bit 0x4 and
                // run this decision again.
                android.databinding.ObservableBoolean complete = null;

                if (attachment != null) {
                    // read attachment.complete
                    complete = attachment.complete;
                }
                // After this call, the view counts as hidden unless complete exists and its value
                // is true.
                updateRegistration(2, complete);


                // read !attachment.complete.get()
                progressViewHidden = (complete == null) || !complete.get();
        }
        // A failed snapshot always hides the view, whatever complete says. Examples: no snapshot
        // gives failed false and complete null, so hidden is true and the view is GONE; failed
        // false with complete true gives VISIBLE; failed true gives GONE.
        if ((dirtyFlags & 0x2eL) != 0) {

                if (attachmentFailed) {
                    progressViewHidden = true;
                }
                if ((dirtyFlags & 0x2eL) != 0) {
                    if (progressViewHidden) {
                            dirtyFlags |= 0x200L;
                    } else {
                            dirtyFlags |= 0x100L;
                    }
                }
                // read (progressViewHidden) ? (View.GONE) : (View.VISIBLE)
                progressViewVisibility = ((progressViewHidden) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
        }
        // Visibility is written only when mask 0x2e is dirty, so a pure progress update never
        // changes it.
        if ((dirtyFlags & 0x2eL) != 0) {

            this.progressView.setVisibility(progressViewVisibility);
        }
        if ((dirtyFlags & 0x28L) != 0) {

            // Max and label share mask 0x28 because both come straight from the snapshot variable,
            // not from an observable.
            io.pristine.eyesight.presentation.view.DonutProgressView.bindMax(this.progressView, attachmentExpectedSize);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.nameText, attachmentLabel);
        }
        if ((dirtyFlags & 0x29L) != 0) {

            // Runs under mask 0x29, so a byte update with flags 0x1 lands here without touching
            // the label or visibility.
            io.pristine.eyesight.presentation.view.DonutProgressView.bindProgress(this.progressView, progressViewBytesReceived);
        }
        if ((dirtyFlags & 0x30L) != 0) {

            // The listener goes on the root tile, so a click anywhere on it reaches onEditClick.
            this.rootLayout.setOnClickListener(clickHandlerOnEditClickAndroidViewViewJava);
        }
    }
    public static AttachmentLayoutBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // Throws unless the view carries this layout's tag, before any cast happens.
        if (!"layout/attachment_layout_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AttachmentLayoutBinding(bindingComponent, view);
    }

    /**
     * Adapts the holder's onEditClick to View.OnClickListener. setHandler returns null for a null
     * holder, so no listener is installed without a target.
     */
    public static class AttachmentClickHandler implements android.view.View.OnClickListener{
        private io.pristine.eyesight.presentation.AttachmentViewHolder value;
        public AttachmentClickHandler setHandler(io.pristine.eyesight.presentation.AttachmentViewHolder value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.value.onEditClick(view);
        }
    }
}
