/*
 * Sends the app's REST calls to the server through a Volley queue and turns the JSON responses
 * into model objects that it hands to caller listeners. Most calls first check that setIdToken has
 * stored a bearer Authorization header. Every request except wearable authentication sends that
 * shared header map. The constructor builds one device payload describing the hardware, OS and
 * application. That payload is reused as the body for session creation and TURN lookup, and copied
 * for busy updates and logs. setSession must be called before setBusy, which needs the current
 * session id.
 */
package io.pristine.eyesight.api.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.databinding.ObservableField;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import io.pristine.resources.AppResources;
import io.pristine.eyesight.api.device.DeviceModels;
import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.AdminCredentials;
import io.pristine.eyesight.api.model.Client;
import io.pristine.eyesight.api.model.Session;
import io.pristine.eyesight.api.model.Team;
import io.pristine.eyesight.api.service.EyeSightApiService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection.IceServer;

public class VolleyApiClient implements ApiClient {
    /**
     * Tag placed in front of every log line from this client.
     */
    private static final String ESRTag = "[ESR2]";

    private final RequestQueue requestQueue;
    private final Context context;
    /**
     * Holds the Authorization header set by setIdToken. Each request's getHeaders returns this
     * same map rather than a copy, so a later token change is seen by requests Volley has not yet
     * performed.
     */
    private final Map<String,String> headers;
    private JSONObject device;
    /**
     * Wraps device together with the os and application blocks; it stays null if building the JSON
     * in the constructor throws.
     */
    private JSONObject devicePayload;
    private final String baseUrl;

    /**
     * Supplies the session id for setBusy; it is null until setSession is called.
     */
    private ObservableField<Session> session;

    /**
     * Constructs an ApiClient for the EyeSightService.
     * @param model
     * @param name the application name sent with the device payload
     * @param version the application version sent with the device payload
     * @param context
     * @param looper the looper on which responses are delivered
     * @param baseUrl the base URL for all requests
     */
    public VolleyApiClient(final String model, final String name, final String version,
                           Context context, Looper looper, final String baseUrl) {
        FileLogger.info(ESRTag, "Allocating "+VolleyApiClient.class.getSimpleName());
        this.context = context;
        this.headers = new HashMap<>();
        this.baseUrl = baseUrl;

        // Responses are delivered on the given looper's thread, so every listener below runs
        // there.
        this.requestQueue = RequestQueueFactory.create(this.context, looper);
        final String manufacturer = Build.MANUFACTURER;
        final String deviceModel = Build.MODEL;
        // Known devices report themselves as wearable, and all others as mobile.
        final String type = DeviceModels.isKnownDevice() ? "wearable" : "mobile";
        // ANDROID_ID from secure settings is sent as the device identifier.
        final String identifier = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);

        {
            FileLogger.info(ESRTag, Build.BOARD+" "+Build.BOOTLOADER+" "+Build.BRAND+" "+Build.DEVICE+" "+Build.DISPLAY+" "+Build.HARDWARE+" "+Build.MANUFACTURER+" "+Build.MODEL+" "+Build.PRODUCT+" "+Build.SERIAL);

        }

        // Builds {device: {name: manufacturer, version: model, type, identifier}, os: {name:
        // Android, version: release}, application: {name, version}}. The double-brace blocks call
        // put inside anonymous JSONObject subclasses, so any JSONException reaches the catch
        // below.
        try {
            this.device = new JSONObject() {{
                put("name", manufacturer);
                put("version", deviceModel);
                put("type", type);
                put("identifier", identifier);
            }};
            JSONObject os = new JSONObject() {{
                put("name", "Android");
                put("version", Build.VERSION.RELEASE);
            }};
            JSONObject application = new JSONObject() {{
                put("name", name);
                put("version", version);
            }};
            this.devicePayload = new JSONObject() {{
                put("device", device);
                put("os", os);
                put("application", application);
            }};
        } catch (JSONException e) {
            FileLogger.wtf(ESRTag, "Failed to create Device Payload", e);
        }

    }

    /**
     * True only when an Authorization value exists and is non-empty. When it is false, callers
     * return without invoking any listener.
     */
    private boolean hasIdToken() {
        String idToken = headers.get("Authorization");
        if (TextUtils.isEmpty(idToken)) {
            FileLogger.info(ESRTag, "No ID token");
            return false;
        }
        return true;
    }

    /**
     * Sets the session whose id is used when updating the busy state.
     * @param session
     */
    public void setSession(ObservableField<Session> session) {
        this.session = session;
    }

    @Override
    public void setIdToken(final String token) {
        // Skips the write when the stored header already equals bearer plus this token; otherwise
        // the new value replaces any old one.
        final String possible = this.headers.get("Authorization");
        if (possible != null && possible.equals("bearer " + token)) {
            FileLogger.debug(ESRTag, "same id token, skip");
            return;
        }

        FileLogger.debug(ESRTag, "Set ID Token");
        this.headers.put("Authorization", "bearer " + token);
    }

    /**
     * Gets the teams.
     * @param events responds with a Map of team id to Team.
     */
    @Override
    public void getTeams(final Response.Listener<ArrayMap<String, Team>> events, final Response.ErrorListener errorCallback) {
        // Without a token no request is queued and neither listener is called.
        if (!this.hasIdToken()) {
            FileLogger.wtf(ESRTag, "PreFlight Not OK");
            return;
        }
        FileLogger.info(ESRTag, "Getting Teams");
        requestQueue.add(new JsonArrayRequest(com.android.volley.Request.Method.GET, this.baseUrl + "/teams", null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray array) {
                FileLogger.debug(ESRTag, "GET TEAMS", array);
                try {
                    // Teams are keyed by team id, so a repeated id keeps the last team parsed.
                    final ArrayMap<String, Team> teams = new ArrayMap<>();
                    for (int i = 0; i < array.length(); i++) {
                        final Team team = new Team(array.getJSONObject(i));
                        teams.put(team.id, team);
                    }

                    // On any exception while parsing, the catch only logs, so neither events nor
                    // errorCallback is called.
                    events.onResponse(teams);
                } catch (Exception e) {
                    //We have a successful response from the server but something is wrong with the data.
                    FileLogger.error(ESRTag, "GET Teams JSON Parse", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FileLogger.warning(ESRTag, "GET Teams Volley", error);
                errorCallback.onErrorResponse(error);
            }
        }) {
            // Returns the shared headers map, which carries the current bearer token.
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        });


    }

    /**
     * Gets a client collection.
     * @param events responds with a Map of user id to Client.
     */
    @Override
    public void getClients(final Response.Listener<ArrayMap<String, Client>> events, final Response.ErrorListener errorCallback) {
        // No filters are passed, so the URL is just /clients.
        queryClients(null, null, events, errorCallback);
    }

    /**
     * Fetches /clients with optional filters and delivers the parsed clients; either array may be
     * null.
     */
    public void queryClients(final String[] statefulness, final String[] teamIds, final Response.Listener<ArrayMap<String, Client>> events, final Response.ErrorListener errorCallback) {
        if (!this.hasIdToken()) {
            FileLogger.wtf(ESRTag, "PreFlight Not OK");
            return;
        }
        // Both arrays hold ready-made query parameters
        String query = teamIds != null ? "?" + TextUtils.join("&", teamIds) : "";
        // Example: teamIds {t=1, t=2} with statefulness {s=x} gives ?t=1&t=2&s=x, and statefulness
        // {s=x} alone gives ?s=x.
        if (statefulness != null) {
            query += (query.isEmpty() ? "?" : "&") + TextUtils.join("&", statefulness);
        }
        FileLogger.info(ESRTag, "Getting Clients");
        requestQueue.add(new JsonArrayRequest(com.android.volley.Request.Method.GET, this.baseUrl + "/clients" + query, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray array) {
                FileLogger.debug(ESRTag, "GET Clients", array);
                try {
                    final ArrayMap<String, Client> clients = new ArrayMap<>();
                    for (int i = 0; i < array.length(); i++) {
                        // Clients are keyed by user id, so two entries for one user collapse to
                        // the last one.
                        final Client client = new Client(array.getJSONObject(i), context);
                        clients.put(client.userId, client);
                    }

                    // Only JSONException and ParseException are caught here; on either one the
                    // listener is not called.
                    events.onResponse(clients);
                } catch (JSONException | ParseException e) {
                    //We have a successful response from the server but something is wrong with the data.
                    FileLogger.error(ESRTag, "GET Clients JSON Parse", e);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                FileLogger.warning(ESRTag, "GET Clients Volley", error);
                errorCallback.onErrorResponse(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        });


    }

    @Override
    public void getClientBySessionId(String sessionId, final Response.Listener<Client> onSuccess, Response.ErrorListener onError) {
        if (!this.hasIdToken()) {
            FileLogger.wtf(ESRTag, "PreFlight Not OK");
            return;
        }
        FileLogger.info(ESRTag, "Getting Client with SessionId");
        // The sessionId is appended to the query exactly as given.
        requestQueue.add(new JsonArrayRequest(com.android.volley.Request.Method.GET, this.baseUrl + "/clients?sessionId="+sessionId, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray array) {
                FileLogger.debug(ESRTag, "GET Client", array);
                try {

                    // Only the first array element is used. An empty array throws JSONException,
                    // which is logged, and onSuccess is not called.
                    final Client client = new Client(array.getJSONObject(0), context);

                    onSuccess.onResponse(client);
                } catch (JSONException | ParseException e) {
                    //We have a successful response from the server but something is wrong with the data.
                    FileLogger.error(ESRTag, "GET Client JSON Parse", e);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                FileLogger.warning(ESRTag, "GET Client Volley", error);
                onError.onErrorResponse(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        });
    }

    @Override
    public void createSession(final Response.Listener<Client> events, final Response.ErrorListener errorCallback) {
        // Returns silently without a token, while getTeams logs before returning.
        if (!this.hasIdToken()) {
            return;
        }
        FileLogger.debug(ESRTag, "POST Sessions");
        // The body is the shared device payload built in the constructor.
        requestQueue.add(new JsonObjectRequest(com.android.volley.Request.Method.POST, this.baseUrl	+ "/sessions", this.devicePayload, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    FileLogger.debug(ESRTag, "POST Sessions Response\n" + jsonObject.toString());
                    final Client client = new Client(jsonObject, context);

                    // The new session is taken as the first entry of the parsed client's
                    // sessionsById.
                    Session session = client.sessionsById.values().iterator().next();
                    // The id is stored under my session id in the app's named preferences file,
                    // not in the default preferences.
                    String sharedPrefs = context.getString(AppResources.PrefKeys.SHARED_PREFERENCES);
                    // The id is saved before the listener runs, so the listener can already
                    // read it.
                    context.getSharedPreferences(sharedPrefs, Context.MODE_PRIVATE).edit().putString("my session id", session.sessionId).apply();

                    events.onResponse(client);
                } catch (JSONException | ParseException e) {
                    FileLogger.error(ESRTag, "POST Sessions", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FileLogger.warning(ESRTag, "POST Sessions Volley", error);
                errorCallback.onErrorResponse(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        });


    }

    @Override
    public void setBusy(final boolean busy) {
        if (!this.hasIdToken()) {
            return;
        }
        // The session holder must have been set through setSession and must hold a value, because
        // the PUT URL is built from its sessionId.
        if (session == null || session.get() == null) {
            FileLogger.wtf(ESRTag, "No Session while trying to set busy state to :"+busy);
            return;
        }
        FileLogger.debug(ESRTag, "PUT Sessions");
        try {

            // Round-trips through a string to get a separate copy, so adding status leaves
            // devicePayload unchanged for the later createSession and getTurnServers calls that
            // reuse it.
            final JSONObject payload = new JSONObject(this.devicePayload.toString());
            // true sends busy and false sends ready.
            payload.put("status", busy ? "busy" : "ready");


            // The response is ignored and errors are only logged, so callers never learn the
            // outcome.
            requestQueue.add(new JsonObjectRequest(com.android.volley.Request.Method.PUT, this.baseUrl	+ "/sessions/" + session.get().sessionId, payload, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    onSetBusyResponse(jsonObject);
                }

                void onSetBusyResponse(JSONObject jsonObject) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    FileLogger.error(ESRTag, "PUT Sessions Volley", error);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    return headers;
                }
            });
        } catch (JSONException e) {
            FileLogger.error(ESRTag, "BAD JSON COPY?", e);
        }
    }

    @Override
    public void inviteUser(final String email, final String name, final Response.Listener<Boolean> callback) {
        if (!this.hasIdToken()) {
            return;
        }
        FileLogger.debug(ESRTag, "POST /users/invite");
        try {
            final JSONObject payload = new JSONObject();
            payload.put("email", email);
            payload.put("name", name);
            // Invites are always sent with the role guest.
            payload.put("role", "guest");
            requestQueue.add(new JsonObjectRequest(com.android.volley.Request.Method.POST, this.baseUrl	+ "/users/invite", payload, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    onInviteResponse(jsonObject);
                }

                void onInviteResponse(JSONObject jsonObject) {
                    // Any successful response reports true whatever its body, and the error
                    // listener below reports false.
                    callback.onResponse(true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    FileLogger.warning(ESRTag, "PUT Sessions Volley", error);
                    callback.onResponse(false);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    return headers;
                }
            });
        } catch (JSONException e) {
            FileLogger.error(ESRTag, "BAD JSON?", e);
        }
    }


    @Override
    public void authenticateWearable(final AdminCredentials credentials, final Response.Listener<String> callback, final Response.ErrorListener errorListener) {
        // Unlike the other calls this one needs no ID token. When NetworkUtils reports no
        // connection it returns without calling either listener.
        if (!NetworkUtils.isConnected(this.context)) {
            FileLogger.info(ESRTag, "No internet connection");
            return;
        }
        FileLogger.debug(ESRTag, "POST authenticateWearable");
        requestQueue.add(new JsonObjectRequest(com.android.volley.Request.Method.POST, this.baseUrl	+ "/users/authenticateWearable", credentials.toSafeJson(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                onAuthResponse(jsonObject);
            }

            void onAuthResponse(JSONObject jsonObject) {
                try {
                    // The refresh token is saved in the default preferences before the idToken is
                    // handed on. A missing field throws JSONException, which is logged, and
                    // callback is not called.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    prefs.edit()
                            .putString("refreshToken", jsonObject.getString("refreshToken"))
                            .apply();

                    // Both listeners may be null in this method and are checked before use.
                    if (callback != null) {
                        callback.onResponse(jsonObject.getString("idToken"));
                    }
                } catch (JSONException e) {
                    FileLogger.error(ESRTag, "POST Sessions", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FileLogger.warning(ESRTag, "POST Sessions Volley", error);
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        }) {
            // Sends the admin auth token from credentials in a fresh map instead of the shared
            // headers, so any stored ID token is not used here.
            @Override
            public Map<String, String> getHeaders() {
                final Map<String, String> map = new ArrayMap<>();
                map.put("Authorization", "bearer " + credentials.getAdminAuthToken());
                return map;
            }
        });
    }

    @Override
    public void getTurnServers(final Response.Listener<List<IceServer>> callback, final Response.ErrorListener errorCallback) {
        // Returns silently without a token, so neither listener is called.
        if (!this.hasIdToken()) {
            return;
        }
        FileLogger.debug(ESRTag, "POST Turn");
        requestQueue.add(new JsonObjectRequest(com.android.volley.Request.Method.POST, this.baseUrl	+ "/turn", this.devicePayload, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                onTurnServers(jsonObject);
            }

            void onTurnServers(JSONObject jsonObject) {
                // Collects servers in response order. If parsing fails partway, the callback still
                // receives the servers parsed before the failure.
                final List<IceServer> iceServers = new ArrayList<>();

                try {
                    JSONArray ice_servers = jsonObject.getJSONArray("ice_servers");
                    for (int i = 0; i < ice_servers.length(); i++) {
                        JSONObject item = ice_servers.getJSONObject(i);
                        String url = item.getString("url");
                        IceServer iceServer;
                        // Username and credential are used only when both are present; otherwise
                        // the server is created from the url alone.
                        if (item.has("username") && item.has("credential")) {
                            String username = item.getString("username");
                            String credential = item.getString("credential");
                            iceServer = new IceServer(url, username, credential);
                        } else {
                            iceServer = new IceServer(url);
                        }
                        iceServers.add(iceServer);
                    }


                } catch (JSONException e) {
                    FileLogger.error(ESRTag, "Failed to serialize ICE Servers", e);
                }
                // Called even after a parse failure, possibly with an empty list; errorCallback
                // fires only for Volley errors.
                callback.onResponse(iceServers);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FileLogger.warning(ESRTag, "POST Turn Volley Error", error);
                errorCallback.onErrorResponse(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        });

    }

    @Override
    public void sendLog(JSONObject payload) {
        try {
            FileLogger.debug(ESRTag, "Sending Log", payload);

            // Builds the body in layers: a copy of devicePayload, then the self session's fields
            // through copyInto, then the caller's keys, which overwrite earlier ones. Last come
            // human and role, which override anything the payload set; for example, a payload of
            // {human: false} is sent with human true.
            final JSONObject result = new JSONObject(this.devicePayload.toString());
            // The context is cast to EyeSightApiService to reach the live client's self session
            // and role.
            EyeSightApiService api = (EyeSightApiService) context;
            api.getLiveClient().getSelfSession().get().copyInto(result);
            for(Iterator<String> i = payload.keys(); i.hasNext(); ) {
                String key = i.next();
                result.put(key, payload.get(key));
            }
            result.put("human", true);
            result.put("role", api.getLiveClient().getSelfClient().get().role.get());
            // No token check is made here; the request goes out with whatever the headers hold,
            // and both responses and errors are only logged.
            requestQueue.add(new JsonObjectRequest(com.android.volley.Request.Method.POST, this.baseUrl + "/logs", result, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    onLogResponse(jsonObject);
                }

                void onLogResponse(JSONObject jsonObject) {
                    FileLogger.debug(ESRTag, "Logs Response", jsonObject);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    FileLogger.warning(ESRTag, "POST Logs Volley Error", error);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    return headers;
                }
            });
        } catch (JSONException e) {
            // A log entry that cannot be built is dropped
        }
    }

}
