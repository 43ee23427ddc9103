/*
 * Tests ClientCacheImpl against a proxy ApiClient that answers getClients with a map of Client
 * objects built from JSON, and answers getTurnServers with an empty list. updateClients is handled
 * away from the test thread, so each test polls for up to 5 s until getAlertingClients is
 * non-empty, taking that as the sign that processing has finished. The checks cover the client,
 * session, team, guest and alert views the cache builds, a clear made while a refresh is in
 * flight, and the parsing and merging done by the Client model.
 */
package io.pristine.eyesight.api.cache;

import android.app.Application;
import android.databinding.ObservableField;
import android.support.v4.util.ArrayMap;

import com.android.volley.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import io.pristine.eyesight.api.ApiTestApplication;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Presence;
import io.pristine.eyesight.api.model.Session;
import io.pristine.eyesight.api.model.Team;
import io.pristine.eyesight.api.model.Token;
import io.pristine.eyesight.api.network.ApiClient;
import io.pristine.eyesight.api.service.EyeSightApiService;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApiTestApplication.class)
public class ClientCacheImplTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aClientListFillsTheMapsTeamsGuestsAndAlerts() throws Exception {
        ArrayMap<String, Client> list = new ArrayMap<>();
        for (Client client : new Client[]{
                client("u1", "Alice New", "user", "{\"teamId\":\"t1\",\"name\":\"Support\"},{\"domainId\":\"d1\",\"name\":\"Acme\"}", session("s1", "")),
                client("u2", "Bob", "user", "{\"teamId\":\"t1\",\"name\":\"Support\"},{\"teamId\":\"t2\",\"name\":\"Managers\",\"type\":\"private\"}",
                        session("s2", "{\"type\":\"ALERT\",\"messageId\":\"a1\",\"created\":\"2020-01-02T03:04:05.006Z\",\"to\":{\"teamIds\":[\"t1\"]}}")),
                client("u3", "Carol", "user", "{\"teamId\":\"t3\",\"name\":\"Field\"}", ""),
                client("g1", "Gina", "guest", "{\"teamId\":\"t1\",\"name\":\"Support\"}", "")}) {
            list.put(client.userId, client);
        }
        // Answers on the calling thread; the turn-server answer is empty, and any other method
        // returns null.
        ApiClient api = (ApiClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ApiClient.class}, (proxy, method, args) -> {
            if (method.getName().equals("getClients")) ((Response.Listener) args[0]).onResponse(list);
            if (method.getName().equals("getTurnServers")) ((Response.Listener) args[0]).onResponse(new ArrayList<>());
            return null;
        });
        Client self = client("u1", "Alice", "user", "{\"teamId\":\"t1\",\"name\":\"Support\"}", session("s1", ""));
        EyeSightApiService service = Robolectric.buildService(EyeSightApiService.class).create().get();
        // The cache is given self's own field, so it can update that object in place.
        ClientCacheImpl cache = new ClientCacheImpl(api, new ObservableField<>(self), new ObservableField<Session>(), null, service, null);

        cache.updateClients(null);
        for (long end = System.currentTimeMillis() + 5000; cache.getAlertingClients().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // Both self and the guest are in the client map, and sessions from every client are keyed
        // by id; s1 appears twice but is one key.
        assertEquals(new HashSet<>(Arrays.asList("u1", "u2", "u3", "g1")), cache.getClientMap().keySet());
        assertEquals(new HashSet<>(Arrays.asList("s1", "s2")), cache.getSessionMap().keySet());
        assertSame(self, cache.getSelfClient().get());
        // The same self object is kept, but its name is taken from the list's copy: Alice becomes
        // Alice New.
        assertEquals("Alice New", self.name.get());
        List<String> teams = new ArrayList<>();
        for (Team team : cache.getTeams()) teams.add(team.name.get());
        // Neither the private team t2 nor the domain entry becomes a team.
        assertEquals(Arrays.asList("Field", "Support"), teams);
        // Team t1 lists neither self (u1) nor the guest g1.
        assertEquals(Arrays.asList(list.get("u2")), cache.getClientsByTeam("t1"));
        assertEquals(Arrays.asList(list.get("u3")), cache.getClientsByTeam("t3"));
        assertEquals(Arrays.asList(list.get("g1")), cache.getGuestClients());
        assertEquals(Arrays.asList(list.get("u2")), cache.getAlertingClients());
        assertEquals(new HashSet<>(Arrays.asList("u2")), cache.getAlertingClientMap().keySet());
    }

    @Test
    public void aClearedCacheDropsTheRefreshInFlightAndFillsAgainAtTheNextLogin() throws Exception {
        List<Response.Listener> pending = new ArrayList<>();
        ApiClient api = (ApiClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ApiClient.class}, (proxy, method, args) -> {
            if (method.getName().equals("getClients")) pending.add((Response.Listener) args[0]);
            if (method.getName().equals("getTurnServers")) ((Response.Listener) args[0]).onResponse(new ArrayList<>());
            return null;
        });
        ObservableField<Client> self = new ObservableField<>(client("u1", "Alice", "user", "{\"teamId\":\"t1\",\"name\":\"Support\"}", ""));
        EyeSightApiService service = Robolectric.buildService(EyeSightApiService.class).create().get();
        ClientCacheImpl cache = new ClientCacheImpl(api, self, new ObservableField<Session>(), null, service, null);

        for (int login = 0; login < 2; login++) {
            if (login == 1) {
                cache.updateClients(null);
                cache.clearCache();
                cache.setComparator(Client.nameComparator);
                // Index 0 is the listener of the refresh started before clearCache.
                pending.remove(0).onResponse(twoClients());
                Thread.sleep(300); // the worker takes the late response before the next login
                self.set(client("u1", "Alice", "user", "{\"teamId\":\"t1\",\"name\":\"Support\"}", ""));
            }
            cache.updateClients(null);
            pending.remove(0).onResponse(twoClients());
            for (long end = System.currentTimeMillis() + 5000; cache.getAlertingClients().isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            // Exactly one alerting client, so the late answer must not add a second.
            assertEquals("login " + login, 1, cache.getAlertingClients().size());
            assertEquals("login " + login, "Support", cache.getTeams().get(0).name.get());
            assertEquals("login " + login, "u2", cache.getClientsByTeam("t1").get(0).userId);
        }
    }

    @Test
    public void aClientKeepsEverySessionDatesAMonthOldAlertAndTakesANewDomainConfiguration() throws Exception {
        // 30 days back, to date the alert well before now.
        Date monthAgo = new Date(System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        String alert = "{\"type\":\"ALERT\",\"messageId\":\"a1\",\"created\":\"" + Token.dateFormat.format(monthAgo) + "\",\"to\":{\"teamIds\":[\"t1\"]}}";
        // Sessions on wearable, mobile and web devices, with s5 set to busy.
        Client bob = client("u2", "Bob", "user", "", session("s1", alert).replace("mobile", "wearable") + "," + session("s2", "") + ","
                + session("s3", "").replace("mobile", "web") + "," + session("s4", "") + "," + session("s5", "").replace("ready", "busy"));
        assertEquals(new HashSet<>(Arrays.asList("s1", "s2", "s3", "s4", "s5")), bob.sessionsById.keySet());
        // A single busy session makes the client BUSY even though the others are ready.
        assertEquals(Presence.BUSY, bob.status.get());
        // The last-seen text comes from the alert's date as "MMM dd", not from the sessions'
        // created dates.
        assertEquals(new SimpleDateFormat("MMM dd").format(monthAgo), bob.lastSeenText());

        JSONObject configured = client("u2", "Bob", "user", "", "").getJson().put("domain", new JSONObject("{\"domainId\":\"d1\",\"name\":\"Acme\","
                + "\"configuration\":{\"surveys\":{\"user\":{\"url\":\"https://survey.example/\",\"minCallDurationInMin\":0.5}}}}"));
        // copyFrom takes the new domain together with its survey configuration.
        bob.copyFrom(new Client(configured, app));
        assertEquals("https://survey.example/", bob.domain.get().getUrl());
    }

    private ArrayMap<String, Client> twoClients() throws Exception {
        // Built fresh on each call, so every answer delivers new Client objects.
        ArrayMap<String, Client> list = new ArrayMap<>();
        list.put("u1", client("u1", "Alice", "user", "{\"teamId\":\"t1\",\"name\":\"Support\"}", session("s1", "")));
        list.put("u2", client("u2", "Bob", "user", "{\"teamId\":\"t1\",\"name\":\"Support\"}",
                session("s2", "{\"type\":\"ALERT\",\"messageId\":\"a1\",\"created\":\"2020-01-02T03:04:05.006Z\",\"to\":{\"teamIds\":[\"t1\"]}}")));
        return list;
    }

    private Client client(String id, String name, String role, String teams, String sessions) throws Exception {
        // The teams and sessions strings are pasted into the arrays as written, so an empty string
        // gives an empty array.
        return new Client(new JSONObject("{\"userId\":\"" + id + "\",\"email\":\"" + id + "@example.com\",\"name\":\"" + name
                + "\",\"role\":\"" + role + "\",\"picture\":\"\",\"domain\":{\"domainId\":\"d1\",\"name\":\"Acme\"},\"teams\":[" + teams
                + "],\"sessions\":[" + sessions + "]}"), app);
    }

    private static String session(String id, String messages) {
        // Callers use String.replace, which changes every occurrence, so they rely on mobile and
        // ready appearing only as these two values.
        return "{\"sessionId\":\"" + id + "\",\"device\":{\"identifier\":\"dev-" + id + "\",\"type\":\"mobile\"},\"status\":\"ready\","
                + "\"presence\":\"online\",\"created\":\"2020-01-01T00:00:00.000Z\",\"messages\":[" + messages + "]}";
    }
}
