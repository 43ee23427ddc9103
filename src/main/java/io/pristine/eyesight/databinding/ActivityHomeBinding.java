/*
 * Binds the home layout, which has no variables of its own. It maps eight slots into public fields
 * and three included bindings: bottom sheet, contacts header and network issues. Invalidation,
 * pending checks and rebinding are passed on to those three children. Changes reported by a child
 * only set a dirty bit here, and each pass simply runs the children.
 */
package io.pristine.eyesight.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import io.pristine.eyesight.R;
import io.pristine.eyesight.presentation.view.EmptyCompatRecyclerView;

public class ActivityHomeBinding extends ViewDataBinding {
    
    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    private static final SparseIntArray sparseIntArray;
    // views
    public final BottomSheetAlertsBinding bottomSheetAlerts;
    public final Toolbar toolbar;
    public final TextView title;
    public final CoordinatorLayout coordinatorLayout;
    private final AppBarLayout appBarLayout;
    public final NetworkIssuesHeaderBinding networkIssuesHeader;
    public final EmptyCompatRecyclerView recyclerView;
    public final ContactsHeaderBinding contactsHeader;
    // holder
    private long dirtyFlags = -1;

    static {
        sparseIntArray = new SparseIntArray();
        // Eight slots in total, the same count that mapBindings receives.
        includedLayouts = new ViewDataBinding.IncludedLayouts(8);
        // The root in slot 0 includes bottom_sheet_alerts into slot 2.
        includedLayouts.setIncludes(0, new String[] {"bottom_sheet_alerts"}, new int[] {2}, new int[] {R.layout.bottom_sheet_alerts});
    
        // The app bar layout in slot 1 is the parent of two includes: contacts_header goes into
        // slot 3 and network_issues_header into slot 4.
        includedLayouts.setIncludes(1, new String[] {"contacts_header", "network_issues_header"}, new int[] {3, 4}, new int[] {R.layout.contacts_header, R.layout.network_issues_header});
    
        sparseIntArray.put(R.id.recycler_view, 5);
        sparseIntArray.put(R.id.empty_view, 6);
        sparseIntArray.put(R.id.app_bar, 7);
    }
    
    public ActivityHomeBinding(DataBindingComponent bindingComponent, View view) {
        // Three local observer slots, one per included binding, matching the ids 0 to 2 handled in
        // onFieldChange.
        super(bindingComponent, view, 3);
        final Object[] bindings = mapBindings(bindingComponent, view, 8, includedLayouts, sparseIntArray);
        this.bottomSheetAlerts = (BottomSheetAlertsBinding) bindings[2];
        setContainedBinding(this.bottomSheetAlerts);
        this.toolbar = ((Toolbar) bindings[7]);
        // title is taken from slot 6, the view whose id is empty_view.
        this.title = ((TextView) bindings[6]);
        this.coordinatorLayout = ((CoordinatorLayout) bindings[0]);
        this.coordinatorLayout.setTag(null);
        this.appBarLayout = ((AppBarLayout) bindings[1]);
        this.appBarLayout.setTag(null);
        this.networkIssuesHeader = (NetworkIssuesHeaderBinding) bindings[4];
        setContainedBinding(this.networkIssuesHeader);
        this.recyclerView = ((EmptyCompatRecyclerView) bindings[5]);
        this.contactsHeader = (ContactsHeaderBinding) bindings[3];
        setContainedBinding(this.contactsHeader);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bits: 0x1 contacts header, 0x2 bottom sheet, 0x4 network issues, 0x8 full
            // invalidate.
            dirtyFlags = 0x8L;
        }
        // Each child is invalidated so the full tree rebinds on the next pass.
        bottomSheetAlerts.invalidateAll();
        contactsHeader.invalidateAll();
        networkIssuesHeader.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // Checks stop at the first child with pending work.
        if (bottomSheetAlerts.hasPendingBindings()) {
            return true;
        }
        if (contactsHeader.hasPendingBindings()) {
            return true;
        }
        if (networkIssuesHeader.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // The layout declares no variables, so every id is rejected.
        return false;
    }
        

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local ids follow the slot order given to the super constructor: 0 contacts header, 1
        // bottom sheet, 2 network issues.
        switch (localFieldId) {
            case 0 :
                return onChangeContactsHeader((ContactsHeaderBinding) object, fieldId);
            case 1 :
                return onChangeBottomSheet((BottomSheetAlertsBinding) object, fieldId);
            case 2 :
                return onChangeNetworkIssues((NetworkIssuesHeaderBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeContactsHeader(ContactsHeaderBinding ContactsHeader, int fieldId) {
        switch (fieldId) {
            // Only fieldId 0 marks a change; returning true tells the caller that a rebind is
            // needed.
            case 0: {
                synchronized(this) {
                    dirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeBottomSheet(BottomSheetAlertsBinding BottomSheetAlerts, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    dirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeNetworkIssues(NetworkIssuesHeaderBinding NetworkIssues, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    dirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are only cleared; no step below reads them, so every pass runs all three
        // children.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Children run in the same order they are invalidated in invalidateAll.
        executeBindingsOn(bottomSheetAlerts);
        executeBindingsOn(contactsHeader);
        executeBindingsOn(networkIssuesHeader);
    }
    public static ActivityHomeBinding bind(View view, DataBindingComponent bindingComponent) {
        // The root must carry this layout's tag; otherwise a RuntimeException reports the tag
        // found.
        if (!"layout/activity_home_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityHomeBinding(bindingComponent, view);
    }

}
