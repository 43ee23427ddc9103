/*
 * Declares the asynchronous calls to the API server. Each request method hands its outcome to the
 * supplied Volley listeners instead of returning it. setIdToken supplies the token that is sent as
 * the bearer credential.
 */
package io.pristine.eyesight.api.network;

import android.support.v4.util.ArrayMap;

import com.android.volley.Response;

import io.pristine.eyesight.api.model.AdminCredentials;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Team;

import java.util.List;

import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * ApiClient is an interface of client the network calls to the api server.
 */
public interface ApiClient {
    /**
     * @param token the OAuth2 ID token; it is sent as "bearer {token}"
     */
    void setIdToken(final String token);

    void getTeams(Response.Listener<ArrayMap<String, Team>> callback, final Response.ErrorListener errorCallback);

    void getClients(Response.Listener<ArrayMap<String, Client>> callback, final Response.ErrorListener errorCallback);

    void createSession(final Response.Listener<Client> callback, final Response.ErrorListener errorCallback);

    void getTurnServers(final Response.Listener<List<PeerConnection.IceServer>> callback, final Response.ErrorListener errorCallback);


    /**
     * Reports the busy or ready state and takes no listener, so callers get no result back.
     */
    void setBusy(boolean busy);

    /**
     * Takes no listener at all.
     */
    void sendLog(JSONObject payload);

    /**
     * Takes a single Boolean listener and no separate error listener.
     */
    void inviteUser(String email, String name, Response.Listener<Boolean> callback);

    void authenticateWearable(AdminCredentials credentials, Response.Listener<String> callback, Response.ErrorListener errorListener);

    void getClientBySessionId(String fellowSessionId, Response.Listener<Client> onSuccess, Response.ErrorListener onError);
}
