/*
 * attach must run before the other methods. It installs the toolbar, reads the team name and the
 * required team id from the intent extras, and subscribes to the self client's presence.
 * onCreateMenu inflates the menu, takes the alert action view, sets its starting state, wires the
 * search view and checks the current sort item. Presence changes recompute the button state and
 * post it to the main thread. Menu choices set the live client's comparator or finish the
 * activity. teamId, service and alertButton are the shared state these paths read.
 */
package io.pristine.eyesight.controller;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.databinding.Observable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import io.pristine.eyesight.R;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Message2;
import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.presentation.RequestCallDialog;
import io.pristine.eyesight.presentation.utils.Sortable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Toolbar for the team contacts screen. It sets the title from the intent and shows the alert
 * button activated when the client's presence targets this team. A click on that button either
 * withdraws the request (an ABORT of the ALERT) or opens the request dialog.
 */
public class ContactsToolbarController implements View.OnClickListener, MenuListener {
    private AppCompatActivity appCompatActivity;
    /**
     * Assigned only in onCreateMenu; the presence callback and onClick both use it.
     */
    private ImageView alertButton;
    private EyeSightApiService service;
    /**
     * Read from the intent extra in attach and non-null afterwards; used in every activation
     * check, the dialog and the abort payload.
     */
    private String teamId;
    private Toolbar toolbar;

    public ContactsToolbarController( Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    private Observable.OnPropertyChangedCallback propertyCallback = new Observable
            .OnPropertyChangedCallback() {
        // Runs on presence changes. The button is activated only when getTeamIds equals teamId
        // exactly. A null presence or null team ids give false.
        @Override public void onPropertyChanged(Observable observable, int i) {
            final Message2 presence = service.getLiveClient().getSelfClient().get().presence.get();
            final boolean activated;
            if (presence == null || presence.getTeamIds() == null ){
                activated = false;
            } else {
                activated = presence.getTeamIds().equals(teamId);
            }
            // The callback may run off the main thread, so the view change is posted.
            if ( ! new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    alertButton.setActivated(activated);
                }
            })) {

            }
        }
    };

    @Override
    public void attach(Activity activity, EyeSightApiService service) {
        appCompatActivity = (AppCompatActivity) activity;
        this.service = service;
        ( (AppCompatActivity)activity).setSupportActionBar(toolbar);
        ActionBar supportActionBar = ((AppCompatActivity)activity).getSupportActionBar();
        // The team name is optional: when it is null the action bar keeps its default title.
        final String teamName = activity.getIntent().getExtras().getString("team name key");
        teamId = activity.getIntent().getExtras().getString("Team ID to filter for");
        // A missing team id throws before the callback is registered, so detach has nothing to
        // remove.
        if (teamId == null ) {
            throw new RuntimeException("No team Id found in arguments. Bailing out.");
        }
        if ( supportActionBar != null) {
            supportActionBar.setDisplayUseLogoEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            if (teamName != null) {
                supportActionBar.setTitle(teamName);
            }
        }
        // Only an ACTION_SEARCH intent does anything here, and all it does is log the query.
        handleIntent(activity.getIntent());
        // Registered after teamId is set, because the callback compares against it.
        service.getLiveClient().getSelfClient().get().presence.addOnPropertyChangedCallback(propertyCallback);
    }

    @Override
    public void detach(Activity activity, EyeSightApiService service) {
        service.getLiveClient().getSelfClient().get().presence.removeOnPropertyChangedCallback(propertyCallback);
    }

    @Override public boolean onCreateMenu(Activity activity, EyeSightApiService service, Menu menu) {
        FileLogger.info("[CTMS]", "Create Options Menu");
        activity.getMenuInflater().inflate(R.menu.contacts_in_team, menu);
        // The alert action view must be an ImageButton, otherwise this throws; it is then kept as
        // an ImageView.
        View actionView = MenuItemCompat.getActionView(menu.findItem(R.id.action_alert));
        if ( actionView == null || ! ( actionView instanceof ImageButton) ) {
            throw new RuntimeException("No action view set for the alert button "
                    + "or is not instance of imageview");
        }
        alertButton = (ImageView)actionView;
        alertButton.setOnClickListener(this);
        Message2 presence = service.getLiveClient().getSelfClient().get().presence.get();
        final boolean activated;
        // The starting state reads the recipients map's "teamIds" entry, which is taken to be a
        // List<String>. The button is activated when that list contains teamId. A missing entry
        // gives false.
        if ( presence != null ) {
            final List<String> ids =
                    (List<String>)presence.getRecipients().get("teamIds");
            activated = ids != null && ids.contains(teamId);
        } else {
            activated = false;
        }
        alertButton.setActivated(activated);

        // The search view uses the activity's searchable configuration. It gets a query listener
        // only when the activity implements one.
        SearchManager searchManager = (SearchManager)activity.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView)(menu.findItem(R.id.search).getActionView());
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        searchView.setIconifiedByDefault(false);
        if ( activity instanceof SearchView.OnQueryTextListener ) {
            searchView.setOnQueryTextListener((SearchView.OnQueryTextListener)activity);
        }
        // A Sortable activity is sorted by status here. The block below then decides the final
        // checked item from the live client's comparator. For example, with nameComparator set,
        // the by-name item ends up checked.
        if ( activity instanceof Sortable ) {
            ((Sortable)activity).sort(Client.statusComparator);
            MenuItem item = menu.findItem(R.id.menu_sort_by_availablility);
            if ( item != null ) {
                item.setChecked(true);
            }
        }
        if ( service.getLiveClient().getComparator().equals(Client.nameComparator)) {
            menu.findItem(R.id.menu_sort_by_name).setChecked(true);
        } else {
            menu.findItem(R.id.menu_sort_by_availablility).setChecked(true);
        }
        return true;
    }

    @Override public boolean onMenuItemSelected(Activity activity, EyeSightApiService service, MenuItem item) {
        switch (item.getItemId()) {
            // Taps on the alert button reach onClick through the action view's own listener; this
            // case only reports the item as handled.
            case R.id.action_alert:
                break;
            case R.id.menu_sort_by_name:
                item.setChecked(true);
                // The chosen comparator is stored on the live client, and onCreateMenu reads it
                // back to check the matching item.
                service.getLiveClient().setComparator(Client.nameComparator);
                break;
            case R.id.menu_sort_by_availablility:
                item.setChecked(true);
                service.getLiveClient().setComparator(Client.statusComparator);
                break;
            case android.R.id.home:
                activity.finish();
                break;
            // Returning false leaves unknown items to the caller.
            default:
                return false;
        }
        return true;
    }

    private void handleIntent(Intent intent) {
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            FileLogger.info("Search", intent.getStringExtra(SearchManager.QUERY));
        }
    }

    /**
     * There are three paths. With no presence or empty team ids, the request dialog opens. With
     * presence for this team, the request for this team is withdrawn and the method returns. With
     * presence for another team, the dialog opens. refresh runs on the last two paths only.
     */
    @Override public void onClick(View v) {
        FileLogger.info("[CTMS]", "User clicked alert button");
        Client client = service.getLiveClient().getSelfClient().get();
        Message2 presence = client.presence.get();
        // isPresent requires a presence with a non-empty team-id string; alertOtherTeam is just
        // its negation.
        boolean isPresent = presence != null && ! TextUtils.isEmpty(presence.getTeamIds());
        final boolean alertOtherTeam = ! isPresent;
        if (alertOtherTeam) {
            RequestCallDialog.newInstance(teamId, isPresent).show(appCompatActivity.getSupportFragmentManager(), "alert_dialog");
        } else {
            if (teamId.equals(presence.getTeamIds())) {
                // Presence is re-read from the client before sending. If it has changed since the
                // check above, nothing is sent, but refresh still runs.
                if ( TextUtils.equals(service.getLiveClient().getSelfClient().get().presence.get().getTeamIds(), teamId) ) {
                    FileLogger.info("[CTMS]", "Sending ABORT " + teamId);
                    // The payload maps "teamIds" to a one-element list holding this team id, and
                    // it is sent as an ABORT of the "ALERT".
                    service.getWebSocketClient().sendAbort(new HashMap<String, List<String>>() {
                        {
                            put("teamIds", new ArrayList<String>() {{
                                add(teamId);
                            }});
                        }
                    }, "ALERT");
                } else {
                    FileLogger.info("[CTMS]", "Wrong teamID to abort.");
                }
                service.getLiveClient().refresh();
                // Returning here keeps the refresh below from running a second time.
                return;
            } else {
                // Here a request for another team exists, so the dialog is opened with isPresent
                // true.
                RequestCallDialog.newInstance(teamId, isPresent).show(appCompatActivity.getSupportFragmentManager(), "alert_dialog");
            }
            service.getLiveClient().refresh();
        }
    }
}
