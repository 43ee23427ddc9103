/*
 * Declares a cache of teams, clients and sessions that a UI can bind to. The getters hand out
 * observable lists, maps and fields, while findClientBySessionId reports its result through Volley
 * listeners instead of returning it. filterClients and setComparator change what each team list
 * holds and its order, and refresh asks for the data again. Extending the foreground listener lets
 * an implementation react when an activity enters the foreground or background.
 */
package io.pristine.eyesight.api.cache;

import android.databinding.ObservableArrayMap;
import android.databinding.ObservableField;
import android.databinding.ObservableList;
import android.databinding.ObservableMap;

import com.android.volley.Response;

import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Session;
import io.pristine.eyesight.api.model.Team;
import io.pristine.eyesight.api.websocket.ActivityTracker;

import java.util.Comparator;
import java.util.List;

import org.webrtc.PeerConnection;

public interface ClientCache extends ActivityTracker.ForegroundListener {

    ObservableList<Team> getTeams();
    ObservableList<Client> getClientsByTeam(String teamId);
    void findClientBySessionId(String sessionId, Response.Listener<Client> listener, Response.ErrorListener errorListener);
    void filterClients(String teamId, String filterValue);
    void setComparator(Comparator<Client> comparator);

    ObservableList<Client> getAlertingClients();
    ObservableField<Client> getSelfClient();
    ObservableField<Session> getSelfSession();

    ObservableMap<String, Client> getClientMap();
    ObservableMap<String, Session> getSessionMap();

    ObservableList<Client> getGuestClients();
    ObservableArrayMap<String, Client> getAlertingClientMap();

    ObservableArrayMap<String, Team> getTeamMap();
    Comparator<Client> getComparator();
    List<PeerConnection.IceServer> getIceServers();

    void refresh();

}
