/*
 * Binds the edit-attachment layout's views to public fields and wires its five color buttons to an
 * EditAttachmentActivity. The constructor maps the view tree into a ten-slot array, takes each
 * view from its slot, and schedules a full bind. setActivity stores the activity, sets a dirty bit
 * and requests a rebind; executeBindings later clears the bits and attaches one listener per
 * button. Each listener keeps the activity and forwards the click to the matching color method on
 * it. The dirtyFlags word is shared by the setter, invalidateAll and executeBindings, and is read
 * and written only under the instance lock.
 */
package io.pristine.eyesight.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.presentation.AnnotatedImageView;
import io.pristine.eyesight.presentation.EditAttachmentActivity;
import io.pristine.eyesight.presentation.view.FloatingActionMenu;

public class ActivityEditAttachmentBinding extends ViewDataBinding {
    
    /**
     * Stays null because this layout includes no other layouts, so mapBindings has no child
     * bindings to create.
     */
    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    /**
     * Maps view IDs to slots in the bindings array for views found by ID (slots 6 to 9); slots 0
     * to 5 hold the root and the five buttons.
     */
    private static final SparseIntArray sparseIntArray;
    // views
    public final Toolbar toolbar;
    public final AppBarLayout appBarLayout;
    public final FloatingActionMenu colorPicker;
    public final FloatingActionButton blackButton;
    public final FloatingActionButton blueButton;
    public final FloatingActionButton redButton;
    public final FloatingActionButton whiteButton;
    public final FloatingActionButton yellowButton;
    public final CoordinatorLayout coordinatorLayout;
    public final AnnotatedImageView snapshotView;
    // variables
    private EditAttachmentActivity activity;
    /**
     * Each listener field is created on the first rebind that has a non-null activity and is
     * reused afterwards, so a button keeps the same listener object across rebinds.
     */
    private BlueClickListener blueListener;
    private WhiteClickListener whiteListener;
    private BlackClickListener blackListener;
    private RedClickListener redListener;
    private YellowClickListener yellowListener;
    // holder
    private long dirtyFlags = -1;

    static {
        sparseIntArray = new SparseIntArray();
        includedLayouts = null;
        sparseIntArray.put(R.id.snapshot, 6);
        sparseIntArray.put(R.id.color_picker, 7);
        sparseIntArray.put(R.id.app_bar_layout, 8);
        sparseIntArray.put(R.id.app_bar, 9);
    }
    
    public ActivityEditAttachmentBinding(DataBindingComponent bindingComponent, View view) {
        super(bindingComponent, view, 0);
        // Ten slots: index 0 is the root, 1 to 5 are the buttons, 6 to 9 are the views listed in
        // sparseIntArray.
        final Object[] bindings = mapBindings(bindingComponent, view, 10, includedLayouts, sparseIntArray);
        this.toolbar = ((Toolbar) bindings[9]);
        this.appBarLayout = ((AppBarLayout) bindings[8]);
        this.colorPicker = ((FloatingActionMenu) bindings[7]);
        this.blackButton = ((FloatingActionButton) bindings[1]);
        // Clearing the tag removes the marker used to find this view, so the tag is free for other
        // use.
        this.blackButton.setTag(null);
        this.blueButton = ((FloatingActionButton) bindings[5]);
        this.blueButton.setTag(null);
        this.redButton = ((FloatingActionButton) bindings[3]);
        this.redButton.setTag(null);
        this.whiteButton = ((FloatingActionButton) bindings[2]);
        this.whiteButton.setTag(null);
        this.yellowButton = ((FloatingActionButton) bindings[4]);
        this.yellowButton.setTag(null);
        this.coordinatorLayout = ((CoordinatorLayout) bindings[0]);
        this.coordinatorLayout.setTag(null);
        this.snapshotView = ((AnnotatedImageView) bindings[6]);
        // Records this binding on the root view so the binding can be looked up from the view
        // later.
        setRootTag(view);
        // Sets the full-invalidate bit so the first pass attaches the button listeners even if
        // setActivity is never called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns instead of OR-ing, leaving only 0x2; the 0x3 mask in executeBindings treats
            // that the same as an activity change.
            dirtyFlags = 0x2L;
        }
        // Schedules executeBindings instead of running it here.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending; after executeBindings clears the flags this returns
            // false until something sets a bit again.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only variable id 1 is known here; any other id returns false so the caller can tell the
        // variable is not part of this layout.
        switch (variableId) {
            case 1 :
                setActivity((EditAttachmentActivity) variable);
                variableSet = true;
                break;
            default :
                variableSet = false;
        }
        return variableSet;
    }
        
    /**
     * Accepts null; with a null activity the next rebind gives all five buttons a null click
     * listener.
     */
    public void setActivity(EditAttachmentActivity Activity) {
        this.activity = Activity;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        // Property 1 is notified before the rebind is scheduled, so observers hear of the new
        // activity before the buttons are updated.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (the super constructor got 0 local fields), so field
        // changes never mark this binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and zeroed under the lock, so a setActivity that arrives during
        // this pass sets new bits and schedules another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        EditAttachmentActivity activity = this.activity;
        WhiteClickListener androidViewViewOnClickListenerWhite = null;
        BlackClickListener androidViewViewOnClickListenerBlack = null;
        BlueClickListener androidViewViewOnClickListenerBlue = null;
        RedClickListener androidViewViewOnClickListenerRed = null;
        YellowClickListener androidViewViewOnClickListenerYellow = null;
        // Example: after setActivity(a) the flags are 0x1, 0x1 & 0x3 is non-zero, and each
        // listener is created if needed and pointed at a; with a null activity the five locals
        // stay null.
        if ((dirtyFlags & 0x3L) != 0 && activity != null) {
            if (blueListener == null) {
                blueListener = new BlueClickListener();
            }
            androidViewViewOnClickListenerBlue = blueListener.setActivity(activity);
            if (whiteListener == null) {
                whiteListener = new WhiteClickListener();
            }
            androidViewViewOnClickListenerWhite = whiteListener.setActivity(activity);
            if (blackListener == null) {
                blackListener = new BlackClickListener();
            }
            androidViewViewOnClickListenerBlack = blackListener.setActivity(activity);
            if (redListener == null) {
                redListener = new RedClickListener();
            }
            androidViewViewOnClickListenerRed = redListener.setActivity(activity);
            if (yellowListener == null) {
                yellowListener = new YellowClickListener();
            }
            androidViewViewOnClickListenerYellow = yellowListener.setActivity(activity);
        }
        // Uses the same mask as above, so the buttons are updated exactly when the listeners were
        // recomputed; with a null activity each button receives null.
        if ((dirtyFlags & 0x3L) != 0) {
            this.blackButton.setOnClickListener(androidViewViewOnClickListenerBlack);
            this.blueButton.setOnClickListener(androidViewViewOnClickListenerBlue);
            this.redButton.setOnClickListener(androidViewViewOnClickListenerRed);
            this.whiteButton.setOnClickListener(androidViewViewOnClickListenerWhite);
            this.yellowButton.setOnClickListener(androidViewViewOnClickListenerYellow);
        }
    }
    public static ActivityEditAttachmentBinding bind(View view, DataBindingComponent bindingComponent) {
        // The root view must carry this layout's tag; any other tag, including none, throws with
        // the tag it found.
        if (!"layout/activity_edit_attachment_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityEditAttachmentBinding(bindingComponent, view);
    }

    /**
     * A yellow-button listener that holds the activity between rebinds.
     */
    public static class YellowClickListener implements android.view.View.OnClickListener{
        private EditAttachmentActivity activity;
        public YellowClickListener setActivity(EditAttachmentActivity activity) {
            this.activity = activity;
            // Returning null for a null activity lets executeBindings pass the result straight to
            // setOnClickListener and so clear the handler.
            return ((activity) == (null)) ? (null) : (this);
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Only reached when setActivity returned this, that is with a non-null activity.
            this.activity.yellowColorSelected(arg0);
        }
    }

    public static class RedClickListener implements android.view.View.OnClickListener{
        private EditAttachmentActivity activity;
        public RedClickListener setActivity(EditAttachmentActivity activity) {
            this.activity = activity;
            return ((activity) == (null)) ? (null) : (this);
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Forwards the clicked view to the activity's red handler.
            this.activity.redColorSelected(arg0);
        }
    }

    public static class BlackClickListener implements android.view.View.OnClickListener{
        private EditAttachmentActivity activity;
        public BlackClickListener setActivity(EditAttachmentActivity activity) {
            this.activity = activity;
            return ((activity) == (null)) ? (null) : (this);
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Forwards the clicked view to the activity's black handler.
            this.activity.blackColorSelected(arg0);
        }
    }

    public static class WhiteClickListener implements android.view.View.OnClickListener{
        private EditAttachmentActivity activity;
        public WhiteClickListener setActivity(EditAttachmentActivity activity) {
            this.activity = activity;
            return ((activity) == (null)) ? (null) : (this);
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Forwards the clicked view to the activity's white handler.
            this.activity.whiteColorSelected(arg0);
        }
    }

    public static class BlueClickListener implements android.view.View.OnClickListener{
        private EditAttachmentActivity activity;
        public BlueClickListener setActivity(EditAttachmentActivity activity) {
            this.activity = activity;
            return ((activity) == (null)) ? (null) : (this);
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Forwards the clicked view to the activity's blue handler.
            this.activity.blueColorSelected(arg0);
        }
    }
}
