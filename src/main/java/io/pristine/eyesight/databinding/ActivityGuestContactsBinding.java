/*
 * Binds the guest-contacts layout, including a nested bottom-sheet binding, and wires its invite
 * button to a GuestsContactsActivity. The constructor maps six slots, registers the included
 * bottom-sheet binding as a child, and schedules a full bind. setActivity sets a dirty bit, and
 * executeBindings then attaches an invite listener that forwards clicks to the activity.
 * Invalidation, pending checks and rebinding are passed on to the child binding. The dirtyFlags
 * word is shared by these methods and is touched only under the instance lock.
 */
package io.pristine.eyesight.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import io.pristine.eyesight.R;
import io.pristine.eyesight.presentation.guests.GuestsContactsActivity;
import io.pristine.eyesight.presentation.view.EmptyCompatRecyclerView;

public class ActivityGuestContactsBinding extends ViewDataBinding {
    
    /**
     * Holds the one include, bottom_sheet_alerts, which is placed under the root.
     */
    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    private static final SparseIntArray sparseIntArray;
    // views
    public final BottomSheetAlertsBinding bottomSheetAlerts;
    public final Toolbar toolbar;
    public final TextView title;
    public final CoordinatorLayout coordinatorLayout;
    /**
     * Kept private because this binding only sets the button's click listener.
     */
    private final FloatingActionButton inviteButton;
    public final EmptyCompatRecyclerView recyclerView;
    // variables
    private GuestsContactsActivity activity;
    /**
     * Created on the first rebind with a non-null activity and reused after that.
     */
    private InviteGuestClickListener inviteGuestListener;
    // holder
    private long dirtyFlags = -1;

    static {
        sparseIntArray = new SparseIntArray();
        // Six slots in total, the same count that mapBindings receives.
        includedLayouts = new ViewDataBinding.IncludedLayouts(6);
        // The parent in slot 0 (the root) includes bottom_sheet_alerts into slot 2, so bindings[2]
        // holds a BottomSheetAlertsBinding and not a View.
        includedLayouts.setIncludes(0, new String[] {"bottom_sheet_alerts"}, new int[] {2}, new int[] {R.layout.bottom_sheet_alerts});
    
        sparseIntArray.put(R.id.recycler_view, 3);
        sparseIntArray.put(R.id.empty_view, 4);
        sparseIntArray.put(R.id.app_bar, 5);
    }
    
    public ActivityGuestContactsBinding(DataBindingComponent bindingComponent, View view) {
        // One local observer slot, used for the included bottom-sheet binding as localFieldId 0.
        super(bindingComponent, view, 1);
        final Object[] bindings = mapBindings(bindingComponent, view, 6, includedLayouts, sparseIntArray);
        this.bottomSheetAlerts = (BottomSheetAlertsBinding) bindings[2];
        // Registers the child so its changes come back through onFieldChange and it is bound along
        // with this binding.
        setContainedBinding(this.bottomSheetAlerts);
        this.toolbar = ((Toolbar) bindings[5]);
        // title is taken from slot 4, the view whose id is empty_view.
        this.title = ((TextView) bindings[4]);
        this.coordinatorLayout = ((CoordinatorLayout) bindings[0]);
        this.coordinatorLayout.setTag(null);
        this.inviteButton = ((FloatingActionButton) bindings[1]);
        this.inviteButton.setTag(null);
        this.recyclerView = ((EmptyCompatRecyclerView) bindings[3]);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bits: 0x1 means the bottom sheet changed, 0x2 means the activity changed, and 0x4
            // means everything was invalidated.
            dirtyFlags = 0x4L;
        }
        // The child is invalidated too, so the whole tree rebinds.
        bottomSheetAlerts.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // Work pending in the included binding counts as pending here as well.
        if (bottomSheetAlerts.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        switch (variableId) {
            // Only variable id 1 is known; other ids return false.
            case 1 :
                setActivity((GuestsContactsActivity) variable);
                variableSet = true;
                break;
            default :
                variableSet = false;
        }
        return variableSet;
    }
        
    public void setActivity(GuestsContactsActivity Activity) {
        this.activity = Activity;
        synchronized(this) {
            // 0x2 falls inside the 0x6 mask in executeBindings, so a new activity refreshes the
            // invite listener.
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // localFieldId 0 is the included bottom sheet.
                return onChangeBottomSheet((BottomSheetAlertsBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeBottomSheet(BottomSheetAlertsBinding BottomSheetAlerts, int fieldId) {
        switch (fieldId) {
            // Only fieldId 0 marks a change, and returning true reports that a rebind is needed;
            // bit 0x1 is outside the 0x6 mask, so it does not touch the invite listener.
            case 0: {
                synchronized(this) {
                    dirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and zeroed under the lock, so changes that arrive mid-pass set new
        // bits for the next pass.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        GuestsContactsActivity activity = this.activity;
        InviteGuestClickListener androidViewViewOnClickListenerOnClickedInviteGuest = null;
        // 0x6 covers an activity change (0x2) or a full invalidate (0x4); with a null activity the
        // listener stays null and the button's handler is cleared.
        if ((dirtyFlags & 0x6L) != 0 && activity != null) {
            if (inviteGuestListener == null) {
                inviteGuestListener = new InviteGuestClickListener();
            }
            androidViewViewOnClickListenerOnClickedInviteGuest = inviteGuestListener.setActivity(activity);
        }
        if ((dirtyFlags & 0x6L) != 0) {
            this.inviteButton.setOnClickListener(androidViewViewOnClickListenerOnClickedInviteGuest);
        }
        // The child binding runs on every pass, after this binding's own work.
        executeBindingsOn(bottomSheetAlerts);
    }
    public static ActivityGuestContactsBinding bind(View view, DataBindingComponent bindingComponent) {
        // The root must carry this layout's tag; otherwise a RuntimeException reports the tag
        // found.
        if (!"layout/activity_guest_contacts_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityGuestContactsBinding(bindingComponent, view);
    }

    public static class InviteGuestClickListener implements android.view.View.OnClickListener{
        private GuestsContactsActivity activity;
        public InviteGuestClickListener setActivity(GuestsContactsActivity activity) {
            this.activity = activity;
            // Returns null for a null activity so executeBindings can pass the result straight to
            // setOnClickListener.
            return ((activity) == (null)) ? (null) : (this);
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Forwards the clicked view to the activity's invite handler; it is only attached
            // after setActivity returned this.
            this.activity.onClickedInviteGuest(arg0);
        }
    }
}
