/*
 * Holds view references for the contacts-in-team layout together with three included bindings: an
 * alerts bottom sheet, a contacts header and a network issues header. invalidateAll,
 * hasPendingBindings and executeBindings each fan out to the three included bindings, so
 * refreshing or flushing this binding refreshes or flushes them as well. setVariable accepts no
 * variable.
 */
package io.pristine.eyesight.databinding;

import android.view.View;

import io.pristine.eyesight.R;

public class ActivityContactsInTeamBinding extends android.databinding.ViewDataBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The include table is sized for the 8 binding slots. Slot 0, the root, includes
        // bottom_sheet_alerts into slot 2, and slot 1, the app bar, includes contacts_header and
        // network_issues_header into slots 3 and 4.
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(8);
        sIncludes.setIncludes(0, 
            new String[] {"bottom_sheet_alerts"},
            new int[] {2},
            new int[] { R.layout.bottom_sheet_alerts});
        sIncludes.setIncludes(1, 
            new String[] {"contacts_header", "network_issues_header"},
            new int[] {3, 4},
            new int[] { R.layout.contacts_header,
                R.layout.network_issues_header});
        // Slots 5 to 7 hold views found by id alone, which are not untagged in the constructor.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.recycler_view, 5);
        sViewsWithIds.put(R.id.empty_view, 6);
        sViewsWithIds.put(R.id.app_bar, 7);
    }
    private long mDirtyFlags = -1L;
    public final io.pristine.eyesight.databinding.BottomSheetAlertsBinding alertsSheet;
    private final android.support.design.widget.AppBarLayout appBar;
    public final android.widget.TextView emptyView;
    public final android.support.v7.widget.Toolbar toolbar;
    public final io.pristine.eyesight.databinding.ContactsHeaderBinding contactsHeader;
    public final io.pristine.eyesight.databinding.NetworkIssuesHeaderBinding networkIssuesHeader;
    public final android.support.design.widget.CoordinatorLayout rootLayout;
    public final io.pristine.eyesight.presentation.view.EmptyCompatRecyclerView recyclerView;


    public ActivityContactsInTeamBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 3 is the number of local fields, one per included binding, matching onFieldChange
        // ids 0 to 2.
        super(bindingComponent, root, 3);
        final Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.alertsSheet = (io.pristine.eyesight.databinding.BottomSheetAlertsBinding) bindings[2];
        // Each included binding is registered as a child of this one, so executeBindings here can
        // drive its pending work.
        setContainedBinding(this.alertsSheet);
        this.appBar = (android.support.design.widget.AppBarLayout) bindings[1];
        this.appBar.setTag(null);
        this.emptyView = (android.widget.TextView) bindings[6];
        this.toolbar = (android.support.v7.widget.Toolbar) bindings[7];
        this.contactsHeader = (io.pristine.eyesight.databinding.ContactsHeaderBinding) bindings[3];
        setContainedBinding(this.contactsHeader);
        this.networkIssuesHeader = (io.pristine.eyesight.databinding.NetworkIssuesHeaderBinding) bindings[4];
        setContainedBinding(this.networkIssuesHeader);
        this.rootLayout = (android.support.design.widget.CoordinatorLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.recyclerView = (io.pristine.eyesight.presentation.view.EmptyCompatRecyclerView) bindings[5];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x8 marks a full refresh; bits 0x1, 0x2 and 0x4 are set by the contacts
                // header, alerts sheet and network header handlers.
                mDirtyFlags = 0x8L;
        }
        // The children are invalidated as well, so one call refreshes the whole screen, including
        // the included layouts.
        alertsSheet.invalidateAll();
        contactsHeader.invalidateAll();
        networkIssuesHeader.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Returns true if this binding or any included binding has unapplied changes; the checks
        // stop at the first one that does.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (alertsSheet.hasPendingBindings()) {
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
    public boolean setVariable(int variableId, Object variable) {
        // Returns false for every id, so any attempt to set a variable on this binding is refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeContactsHeader((io.pristine.eyesight.databinding.ContactsHeaderBinding) object, fieldId);
            case 1 :
                return onChangeAlertsSheet((io.pristine.eyesight.databinding.BottomSheetAlertsBinding) object, fieldId);
            case 2 :
                return onChangeNetworkHeader((io.pristine.eyesight.databinding.NetworkIssuesHeaderBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeContactsHeader(io.pristine.eyesight.databinding.ContactsHeaderBinding ContactsHeader, int fieldId) {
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
    private boolean onChangeAlertsSheet(io.pristine.eyesight.databinding.BottomSheetAlertsBinding AlertsSheet, int fieldId) {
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
    private boolean onChangeNetworkHeader(io.pristine.eyesight.databinding.NetworkIssuesHeaderBinding NetworkHeader, int fieldId) {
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
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        executeBindingsOn(alertsSheet);
        executeBindingsOn(contactsHeader);
        executeBindingsOn(networkIssuesHeader);
    }
    public static ActivityContactsInTeamBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // The root must carry the tag "layout/activity_contacts_in_team_0" set at inflation, or a
        // RuntimeException is thrown.
        if (!"layout/activity_contacts_in_team_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityContactsInTeamBinding(bindingComponent, view);
    }
}
