/*
 * Checks screen rules against an in-process service with no server. The Service subclass returns
 * fields that signedIn fills: a ClientCacheImpl, a websocket api that records alerts and aborts
 * instead of sending, and a dynamic-proxy ApiClient. The proxy answers getClients with the five
 * clients, answers getTurnServers with an empty list and records invites. Everything recorded goes
 * into sent in call order, and tests clear it just before the action they check. Tests then build
 * activities with Robolectric, which read this service through the application. Some tests swap
 * the cache to change the self client.
 */
package io.pristine.eyesight;

import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.ObservableField;
import android.databinding.ObservableList;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.pristine.eyesight.api.ApiTestApplication;
import io.pristine.eyesight.api.cache.ClientCache;
import io.pristine.eyesight.api.cache.ClientCacheImpl;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.network.ApiClient;
import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.api.websocket.EyeSightWebSocketApi;
import io.pristine.eyesight.controller.HomeMenuController;
import io.pristine.eyesight.presentation.contacts.ContactsInTeamActivity;
import io.pristine.eyesight.presentation.guests.InviteGuestActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the screens rest on, with no server: the service the screens read holds a cache of
 * the clients below and records what the screens send.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApiTestApplication.class)
public class ScreenRulesTest {
    private final ApiTestApplication app = (ApiTestApplication) RuntimeEnvironment.getApplication();
    /**
     * Strings such as "INVITE x", "ALERT {teamIds=[t2]}" or "ABORT ALERT {teamIds=[t2]}", one per
     * recorded command.
     */
    private final List<String> sent = new ArrayList<>();
    private Service service;

    /** The api service as the screens see it: its cache, its socket, its REST client. */
    public static class Service extends EyeSightApiService {
        /**
         * Filled by signedIn after the service is created; until then the overridden getters
         * return null.
         */
        ClientCacheImpl cache;
        EyeSightWebSocketApi socket;
        ApiClient api;
        @Override public ClientCache getLiveClient() { return cache; }
        @Override public EyeSightWebSocketApi getWebSocketClient() { return socket; }
        @Override public ApiClient getApiClient() { return api; }
    }

    /** Alice, asking team t2 for a call, and team t1's members. */
    @Before
    public void signedIn() throws Exception {
        // The self client is in t1 and t2 and holds a standing ALERT message to t2. The four
        // others are in t1 only, with mixed presence, so t1 has five members in all.
        ArrayMap<String, Client> clients = new ArrayMap<>();
        for (Client client : new Client[]{
                client("u1", "Alice", "[\"t1\",\"t2\"]", "online", "{\"type\":\"ALERT\",\"messageId\":\"a1\",\"created\":\"2020-01-02T03:04:05.006Z\",\"to\":{\"teamIds\":[\"t2\"]}}"),
                client("u2", "carol Lindqvist", "[\"t1\"]", "offline", ""), client("u3", "Bob", "[\"t1\"]", "online", ""),
                client("u4", "Anna Lind", "[\"t1\"]", "offline", ""), client("u5", "Erin", "[\"t1\"]", "away", "")}) {
            clients.put(client.userId, client);
        }
        // create() runs the service's onCreate before any of the fields below are set.
        service = Robolectric.buildService(Service.class).create().get();
        // Every proxied call returns null. getClients and getTurnServers answer through their
        // listener at once, on the calling thread. Methods not named here do nothing.
        service.api = (ApiClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ApiClient.class}, (proxy, method, args) -> {
            if (method.getName().equals("getClients")) ((Response.Listener) args[0]).onResponse(clients);
            if (method.getName().equals("getTurnServers")) ((Response.Listener) args[0]).onResponse(new ArrayList<>());
            if (method.getName().equals("inviteUser")) sent.add("INVITE " + args[0]);
            return null;
        });
        // The self client is the first of the five clients.
        service.cache = new ClientCacheImpl(service.api, new ObservableField<>(clients.get("u1")), new ObservableField<>(), null, service, null);
        service.socket = new EyeSightWebSocketApi(service) {
            @Override public void sendAlert(Map<String, List<String>> to) { sent.add("ALERT " + to); }
            @Override public void sendAbort(Map<String, List<String>> to, String what) { sent.add("ABORT " + what + " " + to); }
        };
        // Set on the application before refresh, so screens built later find this service.
        app.setApiService(service);
        // refresh reaches the proxy's getClients. The loop waits up to 5 s for t1's list and gives
        // up silently after that; the tests then fail on their own checks.
        service.cache.refresh();
        for (long end = System.currentTimeMillis() + 5000; service.cache.getClientsByTeam("t1") == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    @Test
    public void anEmptySearchShowsTheWholeTeamAgain() {
        // An uppercase query narrows the list first, then the empty query must restore it. The
        // expected 4 is t1's five members less the self client.
        service.cache.filterClients("t1", "LIND");
        service.cache.filterClients("t1", "");
        assertEquals(4, service.cache.getClientsByTeam("t1").size());
    }

    @Test
    public void aRestrictedUsersSearchLeavesHisTeamAsItIs() throws Exception {
        Client dave = client("u6", "Dave", "[\"t1\"]", "online", "");
        // The new cache gets this restricted self client and is never refreshed, so the team
        // screen opens on a cache with nothing loaded.
        dave.role.set("restrictedUser");
        service.cache = new ClientCacheImpl(service.api, new ObservableField<>(dave), new ObservableField<>(), null, service, null);
        ContactsInTeamActivity team = team("t1");
        ((SearchView) ((Toolbar) team.findViewById(R.id.app_bar)).getMenu().findItem(R.id.search).getActionView()).setQuery("car", false);
        // The "car" search must not bring members in: the empty view stays visible.
        assertEquals(View.VISIBLE, team.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void theAvatarMenuAttachesBeforeTheUserIsLoaded() {
        ContactsInTeamActivity team = team("t1");
        // The cache is swapped after the screen is built, so attach meets a self field that is
        // still empty. The test passes if attach and detach throw nothing.
        service.cache = new ClientCacheImpl(service.api, new ObservableField<>(), new ObservableField<>(), null, service, null);
        HomeMenuController menu = new HomeMenuController();
        menu.attach(team, service);
        menu.detach(team, service);
    }

    @Test
    public void aNewSortOrderIsToldToTheList() {
        // The callback counts whole and range changes only; inserts, moves and removals are
        // ignored, so a reorder reported only as moves would fail the check.
        ObservableList<Client> team = service.cache.getClientsByTeam("t1");
        List<String> told = new ArrayList<>();
        team.addOnListChangedCallback(new ObservableList.OnListChangedCallback<ObservableList<Client>>() {
            @Override public void onChanged(ObservableList<Client> sender) { told.add("changed"); }
            @Override public void onItemRangeChanged(ObservableList<Client> sender, int start, int count) { told.add("changed"); }
            @Override public void onItemRangeInserted(ObservableList<Client> sender, int start, int count) { }
            @Override public void onItemRangeMoved(ObservableList<Client> sender, int from, int to, int count) { }
            @Override public void onItemRangeRemoved(ObservableList<Client> sender, int start, int count) { }
        });
        service.cache.setComparator(Client.nameComparator);
        assertFalse(told.isEmpty());
    }

    @Test
    public void inviteTrimsTheEmailAndSendsNothingWithABlankName() {
        // setup() takes the activity through create, start and resume.
        InviteGuestActivity invite = Robolectric.buildActivity(InviteGuestActivity.class).setup().get();
        EditText email = invite.findViewById(R.id.edit_text_email), name = invite.findViewById(R.id.edit_text_name);
        // Spaces around the address must raise no error on the email field.
        email.setText(" guest@example.com ");
        assertNull(error(invite, R.id.input_layout_email));
        name.setText("   ");
        assertEquals("Enter a name", error(invite, R.id.input_layout_name));
        // The click handler is called directly with a null view. With a blank name, nothing may
        // reach sent and the screen must stay open.
        invite.onSendInviteClicked(null);
        assertTrue(sent.isEmpty());
        assertFalse(invite.isFinishing());
    }

    @Test
    public void askingAnotherTeamReplacesTheRequestThatStands() {
        ContactsInTeamActivity team = team("t1");
        View alert = ((Toolbar) team.findViewById(R.id.app_bar)).getMenu().findItem(R.id.action_alert).getActionView();
        // Off on t1's screen, because the standing request is for t2.
        assertFalse(alert.isActivated());
        alert.performClick();
        // Idling the main looper lets the dialog fragment's commit run before it is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) team.getSupportFragmentManager().findFragmentByTag("alert_dialog")).getDialog();
        assertEquals("Ask t1 for a call?\n\nThis replaces your current request.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        sent.clear();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The abort of the standing t2 request must come before the new alert to t1.
        assertEquals(Arrays.asList("ABORT ALERT {teamIds=[t2]}", "ALERT {teamIds=[t1]}"), sent);
    }

    @Test
    public void theCancelHeaderWithdrawsTheRequestFromItsTeams() {
        ContactsInTeamActivity team = team("t1");
        View header = team.findViewById(R.id.contacts_header);
        // The header shows because the self client holds a standing request.
        assertEquals(View.VISIBLE, header.getVisibility());
        sent.clear();
        header.findViewById(R.id.cancel_button).performClick();
        // One abort, carrying the request's own team t2 rather than the team on screen.
        assertEquals(Arrays.asList("ABORT ALERT {teamIds=[t2]}"), sent);
    }

    private ContactsInTeamActivity team(String id) {
        // The team id also serves as its name.
        Intent intent = new Intent(app, ContactsInTeamActivity.class).putExtra("Team ID to filter for", id).putExtra("team name key", id);
        return Robolectric.buildActivity(ContactsInTeamActivity.class, intent).setup().get();
    }

    private static String error(InviteGuestActivity invite, int layout) {
        CharSequence error = ((TextInputLayout) invite.findViewById(layout)).getError();
        // Null when the layout shows no error.
        return error == null ? null : error.toString();
    }

    /**
     * Builds a Client from one JSON string. The regex turns each "tN" into
     * {"teamId":"tN","name":"tN"}; it only matches t followed by one digit. For example,
     * ["t1","t2"] becomes two team objects. messages fills the single session's message array, and
     * an empty string leaves it empty.
     */
    private Client client(String id, String name, String teams, String presence, String messages) throws Exception {
        return new Client(new JSONObject("{\"userId\":\"" + id + "\",\"email\":\"" + id + "@example.com\",\"name\":\"" + name
                + "\",\"role\":\"user\",\"picture\":\"\",\"domain\":{\"domainId\":\"d1\",\"name\":\"Acme\"},\"teams\":"
                + teams.replaceAll("\"(t\\d)\"", "{\"teamId\":\"$1\",\"name\":\"$1\"}") + ",\"sessions\":[{\"sessionId\":\"s" + id
                + "\",\"device\":{\"identifier\":\"d" + id + "\",\"type\":\"mobile\"},\"status\":\"ready\",\"presence\":\"" + presence
                + "\",\"created\":\"2020-01-01T00:00:00.000Z\",\"messages\":[" + messages + "]}]}"), app);
    }
}
