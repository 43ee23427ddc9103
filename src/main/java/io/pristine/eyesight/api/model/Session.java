/*
 * Session models one session from JSON: its device, status, presence, creation time and messages,
 * plus an owner id passed in by the caller. state is derived once at construction from status and
 * presence. syncSessions reconciles a map of existing sessions with freshly fetched ones. For ids
 * present in both, copyFrom merges the device and syncs the message map in place, so bound
 * observers keep their objects. copyInto writes the top-level fields of the JSON given at
 * construction into another object.
 */
package io.pristine.eyesight.api.model;

import android.databinding.BaseObservable;
import android.databinding.ObservableArrayMap;
import android.databinding.ObservableField;
import android.databinding.ObservableMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Session extends BaseObservable implements Copyable<Session> {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private JSONObject json;
    public final String sessionId;
    public final ObservableField<Device> device;
    public final ObservableField<String> status;
    public final ObservableField<String> presence;
    public final ObservableField<String> created;
    public final ObservableField<Presence> state;
    public final ObservableMap<String, Message2> messages = new ObservableArrayMap<>();
    public final String ownerId;

    /**
     * "device", "sessionId", "status", "presence", "created" and "messages" are all required; any
     * one missing throws JSONException.
     */
    public Session(JSONObject json, String ownerId) throws ParseException, JSONException {
        this.json = json;
        device = new ObservableField(new Device(this.json.getJSONObject("device")));
        sessionId = this.json.getString("sessionId");
        status = new ObservableField(this.json.getString("status"));
        presence = new ObservableField(this.json.getString("presence"));
        created = new ObservableField(this.json.getString("created"));
        // A busy status takes precedence over presence, so status "busy" with presence "online"
        // gives BUSY. Otherwise presence is matched case-insensitively, and any other value gives
        // OFFLINE.
        if (status.get().equalsIgnoreCase("busy")) {
            state = new ObservableField(Presence.BUSY);
        } else if (presence.get().equalsIgnoreCase("online")) {
            state = new ObservableField(Presence.ONLINE);
        } else if (presence.get().equalsIgnoreCase("away")) {
            state = new ObservableField(Presence.AWAY);
        } else {
            state = new ObservableField(Presence.OFFLINE);
        }

        // The messages are keyed by messageId, as parseAll builds them.
        messages.putAll(Message2.parseAll(json.getJSONArray("messages")));
        this.ownerId = ownerId;
    }

    /**
     * The hash depends only on sessionId, which is final, so it stays stable while copyFrom
     * changes other fields.
     */
    @Override public int hashCode() {
        return sessionId.hashCode();
    }

    @Override public String toString() {
        return "Session{"
            + "sessionId='"
            + sessionId
            + '\''
            + ", device='"
            + device.toString()
            + '\''
            + ", status='"
            + status
            + '\''
            + ", presence='"
            + presence
            + '\''
            + '}';
    }

    /**
     * Returns the first ALERT message in the map's iteration order, which therefore decides the
     * result when there are several, or null if there is none.
     */
    public Message2 getAlertMessage() {
        for (Message2 message : messages.values()) {
            if (message.getType().toString().equalsIgnoreCase(Message2.MessageType.ALERT.toString())) {
                return message;
            }
        }
        return null;
    }

    /**
     * Runs the same three steps as Message2.syncMessages: remove ids that are gone, merge ids
     * found in both maps, then add the new ones.
     */
    public static final void syncSessions(Map<String, Session> newSessions, Map<String, Session> oldSession) {
        final Set<String> infectedDevices = new HashSet<>(oldSession.keySet());
        infectedDevices.removeAll(newSessions.keySet());
        for (String sessionId : infectedDevices) {
            oldSession.remove(sessionId);
        }
        final Set<String> updatedDevices = new HashSet<>(newSessions.keySet());
        updatedDevices.retainAll(oldSession.keySet());
        for (String sessionId : updatedDevices) {
            oldSession.get(sessionId).copyFrom(newSessions.get(sessionId));
        }
        final Set<String> healthyDevices = new HashSet<>(newSessions.keySet());
        healthyDevices.removeAll(oldSession.keySet());
        for (String sessionId : healthyDevices) {
            oldSession.put(sessionId, newSessions.get(sessionId));
        }
    }

    /**
     * copyFrom ignores a null session or one with a different id, and it does not recompute state,
     * created or the stored JSON.
     */
    @Override public void copyFrom(Session newSession) {
        if (newSession == null || !sessionId.equals(newSession.sessionId)) {
            return;
        }

        // Device.copyFrom changes the type only when both device identifiers match.
        device.get().copyFrom(newSession.device.get());
        status.set(newSession.status.get());
        presence.set(newSession.presence.get());
        // The message map is updated in place, so observers of messages see removals, updates and
        // additions.
        Message2.syncMessages(newSession.messages, this.messages);
    }

    /**
     * Copies each top-level key of the JSON given at construction, overwriting any same-named key
     * in response. copyFrom never replaces that JSON, so the values reflect the session as it was
     * first parsed.
     */
    public void copyInto(JSONObject response) throws JSONException {
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            response.put(key, json.get(key));
        }
    }
}
