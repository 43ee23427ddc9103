/*
 * Keeps observable in-memory copies of the signed-in user's clients, sessions, teams, guests and
 * alerting clients, loads them through ApiClient and reloads them when signaling events arrive.
 * updateClients picks a path by role: a restrictedUser fetches teams and only its own client,
 * while any other role fetches every client and updateClientMaps rebuilds all derived maps on a
 * background HandlerThread through MapDiffer, then reapplies each team's stored search text.
 * Foreground entry, connect, session-hash updates, alerts and aborts all call refresh, and alerts
 * and aborts schedule two further refreshes. clearCache nulls the self client, and each callback
 * that checks it drops responses that arrive afterwards.
 */
package io.pristine.eyesight.api.cache;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.databinding.ObservableArrayList;
import android.databinding.ObservableArrayMap;
import android.databinding.ObservableField;
import android.databinding.ObservableList;
import android.databinding.ObservableMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import io.pristine.eyesight.api.device.DeviceModels;
import io.pristine.eyesight.api.device.MapDiffer;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Message2;
import io.pristine.eyesight.api.model.Session;
import io.pristine.eyesight.api.model.Team;
import io.pristine.eyesight.api.network.ApiClient;
import io.pristine.eyesight.api.service.EyeSightApiService;
import io.pristine.eyesight.api.websocket.SignalingCallbacks;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class ClientCacheImpl implements ClientCache, SignalingCallbacks.SignalingEvents {

    /**
     * Notification and image work is posted here so that it runs on the main looper.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Orders the guest and team lists; setComparator swaps it and re-sorts those lists at once.
     */
    private Comparator<Client> comparator = Client.statusComparator;
    /**
     * Each team's observable list is created on demand by filterClients and dropped by
     * removeStaleTeams or clearCache.
     */
    private final Map<String, ObservableList<Client>> clientsByTeam = new HashMap<>();
    /** The last search text of each team, which the refreshes apply again. */
    private final Map<String, String> filterValues = new HashMap<>();
    private final ObservableList<Team> teams = new ObservableArrayList<>();

    private final ObservableList<Client> guestClients = new ObservableArrayList<>();
    /**
     * Kept in line with alertingClientMap; updateClientMaps sorts it by last seen, while
     * setComparator re-sorts it with the chosen comparator.
     */
    private final ObservableArrayList<Client> alertingClients = new ObservableArrayList<>();
    private final ObservableArrayMap<String, Client> alertingClientMap = new ObservableArrayMap<>();

    private final ObservableArrayMap<String, Team> teamMap = new ObservableArrayMap<>();
    private final ObservableArrayMap<String, Client> clientMap = new ObservableArrayMap<>();
    private final ObservableArrayMap<String, Session> sessionMap = new ObservableArrayMap<>();
    /**
     * Guests keyed by user id; guestClients is the list form of this map.
     */
    private final ObservableArrayMap<String, Client> guestMap = new ObservableArrayMap<>();

    /**
     * The full roster of each team, without the self client and without guests, rebuilt on every
     * updateClientMaps; filterClients diffs each visible team list against it.
     */
    private final Map<String, ArrayMap<String, Client>> teamClientsMap = new HashMap<>();

    private final ObservableField<Client> selfClient;
    private final ObservableField<Session> selfSession;
    /**
     * Runs posted tasks one at a time on the cache thread, so the map rebuilds and the store of
     * remotely fetched clients never overlap.
     */
    private final Handler workerHandler;
    private ImageLoader imageLoader;
    private NotificationManager notificationManager;
    private EyeSightApiService eyeSightApiService;

    private ApiClient apiClient;
    /**
     * onAbort posts its refresh to this handler.
     */
    private Handler alertHandler;

    /**
     * Turn server config.
     */
    private final List<PeerConnection.IceServer> iceServers = new ArrayList<>();

    /**
     * The self client and session fields are shared with the caller, which sees every copyFrom and
     * set made here.
     */
    public ClientCacheImpl(ApiClient apiClient, ObservableField<Client> selfClient, ObservableField<Session> selfSession, ImageLoader imageLoader, EyeSightApiService eyeSightApiService, Handler alertHandler) {
        this.apiClient = apiClient;
        this.alertHandler = alertHandler;
        this.selfSession = selfSession;
        this.selfClient = selfClient;
        this.imageLoader = imageLoader;
        // The notification manager is looked up from the service, which must already have a
        // context.
        this.notificationManager = (NotificationManager) eyeSightApiService.getSystemService(Context.NOTIFICATION_SERVICE);
        this.eyeSightApiService = eyeSightApiService;

        // Background priority 10 plus the more-favorable step of -1 gives the cache thread
        // priority 9, slightly ahead of plain background work.
        final HandlerThread handlerThread = new HandlerThread("EyeSight Cache", Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE);
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public ObservableList<Client> getClientsByTeam(String teamId) {
        // Returns null for a team that filterClients has not yet been called for, and for a team
        // that has since been dropped.
        return clientsByTeam.get(teamId);
    }

    @Override
    public ObservableList<Team> getTeams() {
        return teams;
    }

    @Override
    public ObservableList<Client> getAlertingClients() {
        return alertingClients;
    }

    @Override
    public ObservableField<Client> getSelfClient() {
        return selfClient;
    }

    @Override
    public ObservableField<Session> getSelfSession() {
        return selfSession;
    }

    @Override
    public ObservableMap<String, Client> getClientMap() {
        return clientMap;
    }

    @Override
    public ObservableMap<String, Session> getSessionMap() {
        return sessionMap;
    }

    @Override
    public ObservableList<Client> getGuestClients() {
        return guestClients;
    }

    @Override
    public ObservableArrayMap<String, Client> getAlertingClientMap() {
        return alertingClientMap;
    }

    @Override
    public ObservableArrayMap<String, Team> getTeamMap() {
        return teamMap;
    }

    /**
     * Sorting happens on the calling thread; later refreshes also use the new comparator for
     * guests and team rosters.
     */
    @Override
    public void setComparator(Comparator<Client> comparator) {
        this.comparator = comparator;
        MapDiffer.sort(guestClients, this.comparator);
        MapDiffer.sort(alertingClients, this.comparator);
        // Only teams that already have a list are re-sorted.
        for(String teamId:clientsByTeam.keySet()) {
            MapDiffer.sort(clientsByTeam.get(teamId), this.comparator);
        }
    }

    @Override
    public List<PeerConnection.IceServer> getIceServers() {
        return iceServers;
    }

    @Override
    public void refresh() {
        // Passes no listener, so nothing is called back when the data arrives.
        updateClients(null);
    }

    /**
     * The listener receives the self Client on the restricted path and the whole fetched ArrayMap
     * on the other path. If there is no self client, only an error is logged and nothing is
     * fetched.
     */
    public void updateClients(final Response.Listener listener) {

        if(selfClient.get() == null) {
            FileLogger.error("[CA$H]", "Failed to update self. We don't have a client");
        } else {
            // Role names are compared case-insensitively; a restrictedUser never triggers
            // updateClientMaps, so it gets no team rosters here.
            if(selfClient.get().role.get().equalsIgnoreCase("restrictedUser")) {

                apiClient.getTeams(new Response.Listener<ArrayMap<String, Team>>() {
                    @Override
                    public void onResponse(final ArrayMap<String, Team> response) {
                        // A response that arrives after clearCache belongs to the old login.
                        if (selfClient.get() == null) {
                            return;
                        }
                        // Teams are updated on the thread that delivers the response, before the
                        // self client is fetched.
                        updateTeams(response);

                        // Fetch the clients
                        apiClient.getClientBySessionId(selfSession.get().sessionId, new Response.Listener<Client>() {
                            @Override
                            public void onResponse(final Client response) {

                        // Posted to the cache thread so that copying into the self client is
                        // ordered with the map rebuilds.
                        workerHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                // A response that arrives after clearCache belongs to the old
                                // login and is dropped.
                                if (selfClient.get() == null) {
                                    return;
                                }

                                selfClient.get().copyFrom(response);
                                // The fetched sessions are merged into the self client's own
                                // session map.
                                Session.syncSessions(response.sessionsById, selfClient.get().sessionsById);

                                // The listener is called on the cache thread, after the ICE
                                // servers have been requested but before they arrive.
                                refreshIceServers();
                                if (listener!=null) {
                                    listener.onResponse(response);
                                }
                            }
                        });
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                FileLogger.error("[CA$H]", "Failed to get my client", error);
                                // Only auth errors disconnect the websocket; other failures are
                                // just logged.
                                if(isAuthError(error)){
                                    FileLogger.info("[CA$H]", "Auth Issue. close websockets");
                                    eyeSightApiService.getWebSocketClient().disconnect();
                                }
                            }
                        });
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed team fetch is only logged, so the self client is not fetched on
                        // that round.
                        FileLogger.error("[CA$H]", "Failed to get teams.. TODO!!!", error);
                    }
                });
            } else {
                apiClient.getClients(new Response.Listener<ArrayMap<String, Client>>() {
                    @Override
                    public void onResponse(final ArrayMap<String, Client> clientMap) {
                        // The rebuild is only posted here, so the listener below can run before
                        // the maps have changed.
                        updateClientMaps(clientMap);
                        refreshIceServers();

                        if (listener!=null) {
                            listener.onResponse(clientMap);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        FileLogger.error("[CA$H]", "Failed to get clients... check auth", error);
                        if(isAuthError(error)){
                            FileLogger.info("[CA$H]", "Auth Issue. close websockets");
                            eyeSightApiService.getWebSocketClient().disconnect();
                        }
                    }
                });
            }
        }
    }

    /**
     * True for an HTTP 401, or when the message mentions an authentication challenge. An error
     * with no network response and a null message gives false.
     */
    public static boolean isAuthError(VolleyError error) {
        return (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) || (!TextUtils.isEmpty(error.getMessage()) && error.getMessage().contains("authentication challenge"));
    }

    /**
     * A failure leaves the previous server list in place.
     */
    private void refreshIceServers() {
        apiClient.getTurnServers(new Response.Listener<List<PeerConnection.IceServer>>() {
            @Override
            public void onResponse(List<PeerConnection.IceServer> response) {
                // The list is cleared and refilled rather than replaced, so the object handed out
                // by getIceServers stays the same.
                iceServers.clear();
                iceServers.addAll(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FileLogger.error("[CA$H]", "Failed to get ICE Server Credentails", error);
            }
        });
    }

    /**
     * The order matters: sessions are derived from clientMap, rosters from the clients, and the
     * filters at the end read teamClientsMap, so each step must follow the one it depends on.
     */
    private void updateClientMaps(final ArrayMap<String, Client> latestClients) {

        // Make sure this stays consistent, it's potentially going to get big and we don't want it to slow down the UI thread
        // And so should be run in the worker thread.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {

                // A response that arrives after clearCache belongs to the old login and is dropped.
                if (selfClient.get() == null) {
                    return;
                }

                // Update the currently known clients regardless of team / role (all clients)
                new MapDiffer(clientMap, latestClients);

                // Merge the sessions of all clients so the session map stays in sync with the client list
                ArrayMap<String, Session> sessionsMerged = new ArrayMap<>();
                // When two clients list the same session id, the client iterated last wins.
                for(Client client:clientMap.values()) {
                    sessionsMerged.putAll(client.sessionsById);
                }
                new MapDiffer(sessionMap, sessionsMerged);

                // The self client must be among the fetched clients; its fields are refreshed in
                // place so that bindings to the shared field remain valid.
                String selfUserId = selfClient.get().userId;
                Client updatedSelf = clientMap.get(selfUserId);
                selfClient.get().copyFrom(updatedSelf);

                // did we get a session? not exist? does it have merge worthy updates?
                if (selfSession.get()==null) {
                    selfSession.set(null);
                } else {
                    // The self session is refreshed in place from the merged session map, looked
                    // up by its own id.
                    String sessionId = selfSession.get().sessionId;
                    Session updatedSession =  sessionMap.get(sessionId);
                    selfSession.get().copyFrom(updatedSession);
                }

                // Rosters are rebuilt from scratch on every pass.
                teamClientsMap.clear();
                // Run through all the clients and create a list (in no particular order) by the teams they belong to
                for (Client client : clientMap.values()) {
                    for (String teamId : client.teamsById.keySet()) {

                        // build the container we'll be putting each client into
                        if (teamClientsMap.containsKey(teamId) == false && !client.role.get().equalsIgnoreCase("guest")) {
                            teamClientsMap.put(teamId, new ArrayMap<String, Client>());
                        }

                        // put the client (within this team) into the match structure ... as long as it's not me and not a guest
                        if (selfUserId.equals(client.userId) == false && client.role.get().equalsIgnoreCase("guest") == false) {
                            teamClientsMap.get(teamId).put(client.userId, client);
                        }
                    }
                }


                // Get all the guest clients
                ArrayMap<String, Client> guestClients = new ArrayMap<>();
                for (Client client : clientMap.values()) {
                    if (client.role.get().equalsIgnoreCase("guest")) {
                        guestClients.put(client.userId, client);
                    }
                }
                // guestMap is reconciled first, and the guest list is then brought in line with
                // it.
                MapDiffer guestMapDiffs = new MapDiffer(guestMap, guestClients);

                // When the list and the map disagree in size, the list is rebuilt wholesale and
                // sorted in place of the diff.
                if (ClientCacheImpl.this.guestClients.size()!=guestMap.size()) {
                    ClientCacheImpl.this.guestClients.clear();
                    ClientCacheImpl.this.guestClients.addAll(guestMap.values());
                    Collections.sort(ClientCacheImpl.this.guestClients, comparator);
                } else {
                    // When the sizes match, only the differences are applied and sorted into the
                    // list.
                    guestMapDiffs.sortAndReplace(ClientCacheImpl.this.guestClients, comparator);
                }

                // Update the team map
                ArrayMap<String,Team> allTeams = new ArrayMap<>();
                for(Client aClient:clientMap.values()) {
                    for(Team myTeam:aClient.teamsById.values()) {
                        // Domain teams and teams of type private are left out here, but
                        // updateTeams adds the self client's own non-domain teams back, private
                        // ones included.
                        if (!myTeam.domain.get() && !"private".equalsIgnoreCase(myTeam.type.get())) {
                            allTeams.put(myTeam.id, myTeam);
                        }
                    }
                }
                updateTeams(allTeams);

                // This reapplies each team's stored filter on the cache thread, after
                // teamClientsMap has been rebuilt above.
                refreshAlertingClients();

                selfClient.get().teamsById.keySet();

                ArrayMap<String, Client> newAlertingClients = new ArrayMap<>();

                for(Client client : clientMap.values()) {

                    if (client.userId.equals("auth0|000000000000000000000000")){
                        "auth0|000000000000000000000000".toLowerCase();
                    }
                    // A client counts as alerting when teamIds returns at least one id.
                    Set<String> teamsAlerting = client.teamIds();
                    if (teamsAlerting.size()==0) {
                        FileLogger.debug("[CA$H]", "User Not Alerting-"+client.userId);
                        continue;
                    } else {
                        FileLogger.debug("[CA$H]", "User Alerting  -- "+client.userId+"\t"+teamsAlerting.toString());
                        newAlertingClients.put(client.userId, client);
                    }
                }

                // Don't want to see myself
                newAlertingClients.remove(selfUserId);

                // Reconcile the list of alerting clients ... this is who can actually alert NOW!
                MapDiffer alertingDiffs = new MapDiffer(alertingClientMap, newAlertingClients);
                // The alerting list is ordered by last seen rather than by the chosen comparator.
                alertingDiffs.sortAndReplace(alertingClients, Client.lastSeenComparator);
            }
        });
    }

    /**
     * Changes the map it is given and needs a self client. It runs on the Volley response thread
     * on the restricted path and on the cache thread otherwise.
     */
    private void updateTeams(ArrayMap<String, Team> latestTeams) {

        // Always include our own non-domain teams
        for(Team myTeam:selfClient.get().teamsById.values()) {
            if (!myTeam.domain.get()) {
                latestTeams.put(myTeam.id, myTeam);
            }
        }

        final MapDiffer<String, Team> differ = new MapDiffer(teamMap, latestTeams);
        // The public team list is reconciled with teamMap and kept sorted by name.
        differ.sortAndReplace(teams, Team.nameComparator());

        // Stale teams are dropped only after the team list has been updated.
        removeStaleTeams(differ);
    }

    /**
     * Drops the client lists of teams that are no longer known.
     */
    private void removeStaleTeams(MapDiffer<String, Team> differ) {
        // Each key reported by getLeftOnlyKeys loses its client list, so getClientsByTeam returns
        // null for it until filterClients creates a new one.
        for(String teamId:differ.getLeftOnlyKeys()) {
            clientsByTeam.remove(teamId);
        }
    }

    /**
     * Only teams with a roster are refreshed; a team that has never been searched passes a null
     * filter, which TextUtils treats as empty, so its full roster is shown.
     */
    private void refreshAlertingClients() {
        for(Map.Entry<String, ArrayMap<String, Client>> newTeamEntry : teamClientsMap.entrySet()) {
            filterClients(newTeamEntry.getKey(), filterValues.get(newTeamEntry.getKey()));
        }
    }

    /**
     * Runs on whatever thread calls it. The roster is reconciled against the full team map first,
     * so each call starts from the whole team rather than a previous filter's result. A team with
     * no roster (a restricted user fetches none) keeps its list as it is.
     */
    @Override
    public void filterClients(String teamId, String filterValue) {

        // The filter text is stored before the roster check, so a team without a roster yet still
        // gets this filter on a later refresh.
        filterValues.put(teamId, filterValue);
        if (clientsByTeam.get(teamId)==null) {
            clientsByTeam.put(teamId, new ObservableArrayList<Client>());
        }

        // The current members of the visible list are indexed as the left side for the differ; the
        // filter loop below reads this map as the reconciled roster.
        ArrayMap<String, Client> myTeamFilteredMap = Client.indexByUserId(clientsByTeam.get(teamId), selfClient.get().userId);

        ArrayMap<String, Client> myTeamClientMap =  teamClientsMap.get(teamId);
        if (myTeamClientMap == null) {
            return;
        }

        // build a set of roster changes given the two based on the available tracking maps
        MapDiffer teamClientReconciliation = new MapDiffer(myTeamFilteredMap, myTeamClientMap);
        // The differences are applied to the observable list, which is then sorted with the
        // current comparator.
        teamClientReconciliation.sortAndReplace(clientsByTeam.get(teamId), comparator);

        // A null or empty filter leaves the whole roster visible.
        if (TextUtils.isEmpty(filterValue)==false) {

            // Collect the clients whose name doesn't match the filter
            Set<Client> filterOutSet = new HashSet<>();
            for (Client client : myTeamFilteredMap.values()) {
                // Matching is a case-insensitive substring test on the name: the filter "an" keeps
                // "Dana" and removes "Bob".
                if (client.name.get().toLowerCase().contains(filterValue.toLowerCase()) == false) {
                    filterOutSet.add(client);
                }
            }

            // This should give us the actual filtered list. One remove each, as removeAll does
            // not tell the list's observers.
            for (Client client : filterOutSet) {
                clientsByTeam.get(teamId).remove(client);
            }
        }

    }

    /**
     * The self client is nulled first, so any fetch still in flight sees the null and drops its
     * result.
     */
    public void clearCache() {
        selfClient.set(null);
        clientsByTeam.clear();
        teams.clear();
        teamMap.clear();
        alertingClients.clear();
        alertingClientMap.clear();
        sessionMap.clear();
        clientMap.clear();

    }

    @Override
    public void onEnterForeground(Activity activity) {
        // Each time an activity comes to the foreground, the data is fetched again.
        refresh();
    }

    @Override
    public void onEnterBackground(Activity activity) {
        //ignoring this
    }

    /**
     * A refresh also fetches the ICE server credentials again.
     */
    @Override
    public void onConnect(Message2<String> response) {
        refresh();
    }

    @Override
    public void onError(Message2<Integer> response) {

    }

    @Override
    public void onAnswer(Message2<SessionDescription> response) {

    }
    @Override
    public void onOffer(Message2<SessionDescription> response) {

    }
    /**
     * Devices that DeviceModels recognises get no notification, but still get the refreshes. The
     * refreshes are staggered: one now, an updateClients about 500 ms later, and a third refresh
     * 500 ms after that call's response.
     */
    @Override
    public void onAlert(final Message2 response) {

        if (!DeviceModels.isKnownDevice()) {
            // The builder is filled by showCallRequest and is then handed to showNotification.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(eyeSightApiService);

            // Try to resolve a client.
            findClientBySessionId(response.getFrom(), new Response.Listener<Client>() {
                @Override
                public void onResponse(Client client) {
                    client.showCallRequest(builder, eyeSightApiService, response.getCreated());
                    /* Aha! Need to show a notification */
                    showNotification(builder, client, 60*60*1000, response.getTeamIds());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    FileLogger.error("[CA$H]", "Failed to find client from session id -- Can't show an alert.", error);
                }
            });
        }

        refresh();
        new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                updateClients(new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refresh();
                            }
                        }, 500);
                    }
                });
            }
        }, 500);


    }

    /**
     * The id is the sum of the team id and user id hashes (int overflow simply wraps).
     * onAbort cancels with the same sum and the same tag, so both places must compute it
     * identically.
     */
    private void showNotification(final NotificationCompat.Builder builder, final Client client, final int delayMillis, String clientTeamId) {

        // The launch intent is set before the builder is built inside the image callbacks.
        applyLaunchIntent(builder);

        final int notificationId = (clientTeamId.hashCode()+client.userId.hashCode());
        // The image request and every notify and cancel call run on the main looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // Volley's ImageLoader calls onResponse at once with isImmediate true, with a null
                // bitmap on a cache miss, and again when the image arrives. Each call posts the
                // notification under the same id and schedules its own cancel.
                imageLoader.get(client.picture.get(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        builder.setLargeIcon(response.getBitmap());
                        notificationManager.notify("Notification Type Alert", notificationId, builder.build());
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refresh();
                                notificationManager.cancel("Notification Type Alert", notificationId);
                            }
                        }, delayMillis);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        FileLogger.error("[CA$H]", "Failed to set user picture on notification", error);
                        // Without a picture, the notification is still shown, and it is cancelled
                        // on the same schedule.
                        notificationManager.notify("Notification Type Alert", notificationId, builder.build());
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refresh();
                                notificationManager.cancel("Notification Type Alert", notificationId);
                            }
                        }, delayMillis);
                    }
                });

            }
        });
    }

    /**
     * Tapping the notification opens the main activity by class name in a new task.
     */
    private void applyLaunchIntent(NotificationCompat.Builder builder) {

        /* Launch intent. */
        Intent intent = new Intent();
        intent.setClassName(eyeSightApiService.getPackageName(), "io.pristine.eyesight.presentation.EyeSightMainActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 101 and FLAG_UPDATE_CURRENT make every notification share one
        // PendingIntent, whose extras are updated in place.
        PendingIntent launchIntent = PendingIntent.getActivity(eyeSightApiService, 101, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(launchIntent);
    }

    @Override
    public void onDisconnect() {
        // A disconnect is only logged and leaves the cached data as it is.
        FileLogger.info("[CA$H]", "Got Disconnect event");
    }

    @Override
    public void onAnnotation(Message2<Object> response) {

    }

    @Override
    public void onCallSetup(Message2<String> response) {

    }
    @Override
    public void onCallSetupAck(Message2<String> response) {

    }
    @Override
    public void onChat(Message2<String> response) {

    }
    @Override
    public void onAvState(Message2<Object> response) {

    }
    @Override
    public void onPong(Message2<String> response) {

    }
    @Override
    public void onHangup(Message2 response) {

    }
    @Override
    public void onIceCandidate(Message2<IceCandidate> response) {

    }
    @Override
    public void onIgnore(Message2<String> response) {

    }
    @Override
    public void onSnapshot(Message2 response) {

    }
    /**
     * The payload is compared case-insensitively. Matching notifications are cancelled per
     * recipient team using the id scheme from showNotification, followed by the same staggered
     * refreshes as onAlert.
     */
    @Override
    public void onAbort(final Message2<String> response) {

        /* On an "ALERT" room status, remove the matching alert notifications if they are there */
        if (response.getPayload()!= null && response.getPayload().equalsIgnoreCase("ALERT")) {

            // We need to resolve the guest
            findClientBySessionId(response.getFrom(), new Response.Listener<Client>() {
                @Override
                public void onResponse(final Client client) {

                    // The notifications are cancelled on the main looper, the same thread that
                    // posted them.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            /* Cancel the alert notification for each of the recipient teams */
                            if (response.getTeamIds() != null) {

                                // The team ids cancelled here come from the recipients' "teamIds"
                                // list.
                                List<String> teamIds = response.getRecipients().get("teamIds");
                                for (String guestTeamId : teamIds) {
                                    notificationManager.cancel("Notification Type Alert", guestTeamId.hashCode() + client.userId.hashCode());
                                }
                            }

                            /* Refresh on the alert handler */
                            alertHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refresh();
                                }
                            });
                        }
                    });
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    FileLogger.error("[CA$H]", "Failed to find client from session id -- Can't remove abort.", error);
                }
            });

            // This refresh does not wait for the client lookup above.
            refresh();

            /* Refresh again after a short delay */
            new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateClients(new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {

                            new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refresh();
                                }
                            }, 500);
                        }
                    });
                }
            }, 500);

        }
    }

    @Override
    public void onZoom(Message2<Integer> response) {

    }
    @Override
    public void onSessionHashUpdated(Message2<String> response) {
        // A changed session hash triggers a full refresh.
        refresh();
    }

    /**
     * A local hit calls the listener at once on the calling thread. A session that is unknown, or
     * whose owner is not in clientMap, falls back to a remote fetch.
     */
    @Override
    public void findClientBySessionId(String sessionId, Response.Listener<Client> listener, Response.ErrorListener errorListener) {
        Session session = sessionMap.get(sessionId);

        Client client = null;
        if (session!=null) {
            FileLogger.info("[CA$H]", "Found client locally for session id="+sessionId);
            client = clientMap.get(session.ownerId);
            if (client!=null) {
                listener.onResponse(client);
            }
        }

        // We become non-null if and only if we found him.
        if (client==null) {
            apiClient.getClientBySessionId(sessionId, new Response.Listener<Client>() {
                @Override
                public void onResponse(final Client response) {
                    // Stores the fetched client and its sessions so the next lookup for this
                    // session resolves locally. The store runs on the worker thread, which
                    // rebuilds these maps, so it cannot change them while a rebuild iterates.
                    workerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            clientMap.put(response.userId, response);
                            for(Session session:response.sessionsById.values()) {
                                sessionMap.put(session.sessionId, session);
                            }
                        }
                    });
                    FileLogger.info("[CA$H]", "Found client FROM REMOTE source for session id="+sessionId);
                    // The listener runs right away, possibly before the worker has stored the
                    // client.
                    listener.onResponse(response);
                }
            }, errorListener);
        }
    }

    @Override
    public Comparator<Client> getComparator() {
        return comparator;
    }
}
