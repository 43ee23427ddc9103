/*
 * Maps between layouts and their generated bindings in three lookups: getLayoutId turns a root tag
 * into a layout id, getDataBinder turns a layout id and a root view into that layout's binding,
 * and convertBrIdToString turns a variable id into its name from sKeys. Each lookup has its own
 * not-found value: 0 for a null or unknown tag, and null for an unknown layout or id. For an array
 * of roots the result is always null. The same twenty layouts appear in both switches, so a layout
 * added to one needs a matching case in the other.
 */
package android.databinding;

import android.view.View;

import io.pristine.eyesight.R;
import io.pristine.eyesight.databinding.*;

/**
 * The layout-to-binding map the data-binding compiler generates for an app: every layout that has
 * a binding class, by layout id and by root tag.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 19;

    /** Variable names by id as the bindings write them: activity is 1, and 4 in ActivityCallBinding. */
    private static final String[] sKeys = {"_all", "activity", "service", "alerts", "activity",
            "callInfo,callerModel,contact,guestAccount,item", "viewModel", "callState", "attachment",
            "teamModel", "clickHandler"};

    public DataBinderMapper() {
    }

    /**
     * Picks the binding class by layout id and passes the root view and component to that class's
     * static bind. The view has to be the root inflated from that same layout.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.activity_call:
                return ActivityCallBinding.bind(view, bindingComponent);
            case R.layout.activity_contacts_in_team:
                return ActivityContactsInTeamBinding.bind(view, bindingComponent);
            case R.layout.activity_edit_attachment:
                return ActivityEditAttachmentBinding.bind(view, bindingComponent);
            case R.layout.activity_guest_contacts:
                return ActivityGuestContactsBinding.bind(view, bindingComponent);
            case R.layout.activity_home:
                return ActivityHomeBinding.bind(view, bindingComponent);
            case R.layout.activity_home_guest:
                return ActivityHomeGuestBinding.bind(view, bindingComponent);
            case R.layout.activity_incoming_call:
                return ActivityIncomingCallBinding.bind(view, bindingComponent);
            case R.layout.activity_invite_guest:
                return ActivityInviteGuestBinding.bind(view, bindingComponent);
            case R.layout.activity_post_call_survey:
                return ActivityPostCallSurveyBinding.bind(view, bindingComponent);
            case R.layout.activity_select_and_view_attachments:
                return ActivitySelectAndViewAttachmentsBinding.bind(view, bindingComponent);
            case R.layout.activity_settings:
                return ActivitySettingsBinding.bind(view, bindingComponent);
            case R.layout.attachment_layout:
                return AttachmentLayoutBinding.bind(view, bindingComponent);
            case R.layout.bottom_sheet_alerts:
                return BottomSheetAlertsBinding.bind(view, bindingComponent);
            case R.layout.contact:
                return ContactBinding.bind(view, bindingComponent);
            case R.layout.contacts_header:
                return ContactsHeaderBinding.bind(view, bindingComponent);
            case R.layout.fragment_contacts:
                return FragmentContactsBinding.bind(view, bindingComponent);
            case R.layout.menu_in_call_button:
                return MenuInCallButtonBinding.bind(view, bindingComponent);
            case R.layout.network_issues_header:
                return NetworkIssuesHeaderBinding.bind(view, bindingComponent);
            case R.layout.team_call_request:
                return TeamCallRequestBinding.bind(view, bindingComponent);
            case R.layout.team_layout:
                return TeamLayoutBinding.bind(view, bindingComponent);
        }
        // A layout id with no case here, such as a layout without data binding, yields null rather
        // than an exception.
        return null;
    }

    /** No layout has a merge root, so none binds several views. */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // Both arguments are ignored, and the result is null for every layout id.
        return null;
    }

    int getLayoutId(String tag) {
        // A null tag is answered before the switch, because switching on a null String throws a
        // NullPointerException.
        if (tag == null) {
            return 0;
        }
        // Each tag is "layout/" plus the layout name plus "_0", compared exactly, so a tag in any
        // other form, including a different case, falls through to 0.
        switch (tag) {
            case "layout/activity_call_0":
                return R.layout.activity_call;
            case "layout/activity_contacts_in_team_0":
                return R.layout.activity_contacts_in_team;
            case "layout/activity_edit_attachment_0":
                return R.layout.activity_edit_attachment;
            case "layout/activity_guest_contacts_0":
                return R.layout.activity_guest_contacts;
            case "layout/activity_home_0":
                return R.layout.activity_home;
            case "layout/activity_home_guest_0":
                return R.layout.activity_home_guest;
            case "layout/activity_incoming_call_0":
                return R.layout.activity_incoming_call;
            case "layout/activity_invite_guest_0":
                return R.layout.activity_invite_guest;
            case "layout/activity_post_call_survey_0":
                return R.layout.activity_post_call_survey;
            case "layout/activity_select_and_view_attachments_0":
                return R.layout.activity_select_and_view_attachments;
            case "layout/activity_settings_0":
                return R.layout.activity_settings;
            case "layout/attachment_layout_0":
                return R.layout.attachment_layout;
            case "layout/bottom_sheet_alerts_0":
                return R.layout.bottom_sheet_alerts;
            case "layout/contact_0":
                return R.layout.contact;
            case "layout/contacts_header_0":
                return R.layout.contacts_header;
            case "layout/fragment_contacts_0":
                return R.layout.fragment_contacts;
            case "layout/menu_in_call_button_0":
                return R.layout.menu_in_call_button;
            case "layout/network_issues_header_0":
                return R.layout.network_issues_header;
            case "layout/team_call_request_0":
                return R.layout.team_call_request;
            case "layout/team_layout_0":
                return R.layout.team_layout;
        }
        // 0 is never a valid resource id, so it marks a tag that matches no layout.
        return 0;
    }

    String convertBrIdToString(int id) {
        // The bounds test turns an id outside 0 to 10, for example -1 or 11, into null. Id 3 gives
        // "alerts", and id 5 gives its whole comma-joined string rather than one name from it.
        return id < 0 || id >= sKeys.length ? null : sKeys[id];
    }
}
