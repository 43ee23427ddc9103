package android.databinding;

import android.view.View;

import java.lang.reflect.InvocationTargetException;

import io.pristine.eyesight.R;

/**
 * The layout-to-binding map the data-binding compiler generates for an app: every layout that has
 * a binding class, by layout id and by root tag. A binding is reached through its class name (the
 * layout name in camel case, then "Binding") and its static bind(View, DataBindingComponent), so
 * this map compiles whether or not every binding does.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 19;

    private static final String[] LAYOUTS = {
            "activity_call", "activity_contacts_in_team", "activity_edit_attachment",
            "activity_guest_contacts", "activity_home", "activity_home_guest",
            "activity_incoming_call", "activity_invite_guest", "activity_post_call_survey",
            "activity_select_and_view_attachments", "activity_settings", "attachment_layout",
            "bottom_sheet_alerts", "contact", "contacts_header", "fragment_contacts",
            "menu_in_call_button", "network_issues_header", "team_call_request", "team_layout"};
    private static final int[] LAYOUT_IDS = {
            R.layout.activity_call, R.layout.activity_contacts_in_team,
            R.layout.activity_edit_attachment, R.layout.activity_guest_contacts,
            R.layout.activity_home, R.layout.activity_home_guest, R.layout.activity_incoming_call,
            R.layout.activity_invite_guest, R.layout.activity_post_call_survey,
            R.layout.activity_select_and_view_attachments, R.layout.activity_settings,
            R.layout.attachment_layout, R.layout.bottom_sheet_alerts, R.layout.contact,
            R.layout.contacts_header, R.layout.fragment_contacts, R.layout.menu_in_call_button,
            R.layout.network_issues_header, R.layout.team_call_request, R.layout.team_layout};

    /** Variable names by id as the bindings write them: activity is 1, and 4 in ActivityCallBinding. */
    private static final String[] sKeys = {"_all", "activity", "service", "alerts", "activity",
            "callInfo,callerModel,contact,guestAccount,item", "viewModel", "callState", "attachment",
            "teamModel", "clickHandler"};

    public DataBinderMapper() {
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        for (int i = 0; i < LAYOUT_IDS.length; i++) {
            if (LAYOUT_IDS[i] != layoutId) {
                continue;
            }
            StringBuilder name = new StringBuilder("io.pristine.eyesight.databinding.");
            for (String part : LAYOUTS[i].split("_")) {
                name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
            try {
                return (ViewDataBinding) Class.forName(name.append("Binding").toString())
                        .getMethod("bind", View.class, DataBindingComponent.class)
                        .invoke(null, view, bindingComponent);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                        : new RuntimeException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /** No layout has a merge root, so none binds several views. */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        for (int i = 0; tag != null && i < LAYOUTS.length; i++) {
            if (tag.equals("layout/" + LAYOUTS[i] + "_0")) {
                return LAYOUT_IDS[i];
            }
        }
        return 0;
    }

    String convertBrIdToString(int id) {
        return id < 0 || id >= sKeys.length ? null : sKeys[id];
    }
}
