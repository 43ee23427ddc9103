/*
 * Binds the guest home layout: the same three included bindings as the home layout, plus a Client
 * variable that drives the status TextView. setGuestAccount stores the account and sets a dirty
 * bit. executeBindings then reads the account's statusIcon and summary observables and registers
 * observers on them, so later changes return through onFieldChange as new dirty bits. It then
 * applies the icon and text to statusText and runs the three children. The dirtyFlags word is
 * shared by all of these methods and is touched only under the instance lock.
 */
package io.pristine.eyesight.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ObservableField;
import android.databinding.ObservableInt;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.presentation.contacts.HomeActivity;

public class ActivityHomeGuestBinding extends ViewDataBinding {
    
    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    private static final SparseIntArray sparseIntArray;
    // views
    public final BottomSheetAlertsBinding bottomSheetAlerts;
    public final Toolbar toolbar;
    public final AppBarLayout appBarLayout;
    public final TextView statusText;
    public final TextView guestAccountExpiration;
    public final CoordinatorLayout coordinatorLayout;
    public final NetworkIssuesHeaderBinding networkIssuesHeader;
    public final ContactsHeaderBinding contactsHeader;
    // variables
    private Client guestAccount;
    // holder
    private long dirtyFlags = -1;

    static {
        sparseIntArray = new SparseIntArray();
        includedLayouts = new ViewDataBinding.IncludedLayouts(8);
        // The app bar layout in slot 1 is the parent of contacts_header in slot 4 and
        // network_issues_header in slot 5; the includes are keyed by parent index, so calling
        // index 1 before 0 is fine.
        includedLayouts.setIncludes(1, new String[] {"contacts_header", "network_issues_header"}, new int[] {4, 5}, new int[] {R.layout.contacts_header, R.layout.network_issues_header});
    
        // The root in slot 0 includes bottom_sheet_alerts into slot 3.
        includedLayouts.setIncludes(0, new String[] {"bottom_sheet_alerts"}, new int[] {3}, new int[] {R.layout.bottom_sheet_alerts});
    
        sparseIntArray.put(R.id.app_bar, 6);
        // guestAccountExpiration is found by ID into slot 7; no data is bound to it here.
        sparseIntArray.put(R.id.guest_account_expiration, 7);
    }
    
    public ActivityHomeGuestBinding(DataBindingComponent bindingComponent, View view) {
        // Five local observer slots: 0 contacts header, 1 statusIcon, 2 bottom sheet, 3 network
        // issues, 4 summary.
        super(bindingComponent, view, 5);
        final Object[] bindings = mapBindings(bindingComponent, view, 8, includedLayouts, sparseIntArray);
        this.bottomSheetAlerts = (BottomSheetAlertsBinding) bindings[3];
        setContainedBinding(this.bottomSheetAlerts);
        this.toolbar = ((Toolbar) bindings[6]);
        this.appBarLayout = ((AppBarLayout) bindings[1]);
        this.appBarLayout.setTag(null);
        this.statusText = ((TextView) bindings[2]);
        this.statusText.setTag(null);
        this.guestAccountExpiration = ((TextView) bindings[7]);
        this.coordinatorLayout = ((CoordinatorLayout) bindings[0]);
        this.coordinatorLayout.setTag(null);
        this.networkIssuesHeader = (NetworkIssuesHeaderBinding) bindings[5];
        setContainedBinding(this.networkIssuesHeader);
        this.contactsHeader = (ContactsHeaderBinding) bindings[4];
        setContainedBinding(this.contactsHeader);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bits: 0x1 contacts header, 0x2 statusIcon, 0x4 bottom sheet, 0x8 network issues,
            // 0x10 summary, 0x20 guestAccount, 0x40 full invalidate.
            dirtyFlags = 0x40L;
        }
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
        boolean variableSet = true;
        switch (variableId) {
            // Only variable id 5 maps to the guest account; other ids return false.
            case 5 :
                setGuestAccount((Client) variable);
                variableSet = true;
                break;
            default :
                variableSet = false;
        }
        return variableSet;
    }
        
    public void setGuestAccount(Client GuestAccount) {
        this.guestAccount = GuestAccount;
        synchronized(this) {
            // 0x20 lies inside both the 0x62 and the 0x70 masks, so a new account refreshes both
            // the icon and the text.
            dirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeContactsHeader((ContactsHeaderBinding) object, fieldId);
            case 1 :
                // Local id 1 is the statusIcon field that executeBindings registers.
                return onChangeVisibility((ObservableInt) object, fieldId);
            case 2 :
                return onChangeBottomSheet((BottomSheetAlertsBinding) object, fieldId);
            case 3 :
                return onChangeNetworkIssues((NetworkIssuesHeaderBinding) object, fieldId);
            case 4 :
                // Local id 4 is the summary field that executeBindings registers; the cast is
                // unchecked.
                return onChangeExpirationText((ObservableField<Spannable>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeContactsHeader(ContactsHeaderBinding ContactsHeader, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    dirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Marks only the icon bit, so a change to the icon does not reset the text.
     */
    private boolean onChangeVisibility(ObservableInt Visibility, int fieldId) {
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
    private boolean onChangeBottomSheet(BottomSheetAlertsBinding BottomSheetAlerts, int fieldId) {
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
    private boolean onChangeNetworkIssues(NetworkIssuesHeaderBinding NetworkIssues, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    dirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Marks only bit 0x10, which the 0x70 mask picks up to reset the status text.
     */
    private boolean onChangeExpirationText(ObservableField<Spannable> ExpirationText, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                    dirtyFlags |= 0x10L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // These defaults apply when the account or its field is null: icon 0 and text null.
        int guestAccountStatusIcon = 0;
        Spannable guestAccountExpirationText = null;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        Client guestAccount = this.guestAccount;

        // 0x72 joins the two masks below. Example: a change to the contacts header alone gives
        // 0x1, and 0x1 & 0x72 = 0, so neither observable is read and only the children rebind.
        if ((dirtyFlags & 0x72L) != 0) {
            // 0x62 covers a statusIcon change (0x2), a new account (0x20) or a full invalidate
            // (0x40).
            if ((dirtyFlags & 0x62L) != 0) {
                ObservableInt guestAccountStatusIconField = null;
                if (guestAccount != null) {
                    // read guestAccount.statusIcon
                    guestAccountStatusIconField = guestAccount.statusIcon;
                }
                // Points local id 1 at the current account's field, or at none when it is null, so
                // only the current account's icon triggers rebinds.
                updateRegistration(1, guestAccountStatusIconField);

                if (guestAccountStatusIconField != null) {
                    // read guestAccount.statusIcon.get()
                    guestAccountStatusIcon = guestAccountStatusIconField.get();
                }
            }
            // 0x70 covers a summary change (0x10), a new account (0x20) or a full invalidate
            // (0x40). Example: summary.set gives 0x10; 0x10 & 0x62 = 0 skips the icon, while 0x10
            // & 0x70 is non-zero and reloads the text.
            if ((dirtyFlags & 0x70L) != 0) {
                ObservableField<Spannable> guestAccountExpirationTextField = null;
                if (guestAccount != null) {
                    // read guestAccount.summary
                    guestAccountExpirationTextField = guestAccount.summary;
                }
                // Points local id 4 at the current account's summary, or at none when the account
                // is null.
                updateRegistration(4, guestAccountExpirationTextField);

                if (guestAccountExpirationTextField != null) {
                    // read guestAccount.summary.get()
                    guestAccountExpirationText = guestAccountExpirationTextField.get();
                }
            }
        }
        if ((dirtyFlags & 0x62L) != 0) {
            // The icon value goes through HomeActivity.setDrawableLeft; it is 0 when there is no
            // account or no field.
            HomeActivity.setDrawableLeft(this.statusText, guestAccountStatusIcon);
        }
        if ((dirtyFlags & 0x70L) != 0) {
            // The summary text is set on statusText too, and is null when there is no account or
            // no field.
            TextViewBindingAdapter.setText(this.statusText, guestAccountExpirationText);
        }
        // Children run after the status view on every pass, whatever the flags were.
        executeBindingsOn(bottomSheetAlerts);
        executeBindingsOn(contactsHeader);
        executeBindingsOn(networkIssuesHeader);
    }
    public static ActivityHomeGuestBinding bind(View view, DataBindingComponent bindingComponent) {
        // The root must carry this layout's tag; otherwise a RuntimeException reports the tag
        // found.
        if (!"layout/activity_home_guest_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityHomeGuestBinding(bindingComponent, view);
    }
}
