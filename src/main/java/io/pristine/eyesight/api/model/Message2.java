/*
 * Message2 models a signaling message parsed from JSON: a required type name, an optional sender,
 * payload, ttl, creation time, recipients and message id, with the raw JSON kept for getRaw.
 * parseAll turns a JSON array into a map keyed by message id. syncMessages reconciles an existing
 * map with a fresh one, which Session.copyFrom does on every refresh. copyFrom merges only
 * messages with the same id, so the entries in the existing map keep their instances across
 * refreshes.
 */
package io.pristine.eyesight.api.model;

import android.text.TextUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.pristine.eyesight.api.logging.FileLogger;

public class Message2<T> implements Copyable<Message2> {

    public enum MessageType {
        CONNECT,
        DISCONNECT,
        ERROR,
        PONG,
        ABORT,
        ALERT,
        ANNOTATION,
        ANSWER,
        AV_STATE,
        CALL_SETUP,
        CALL_SETUP_ACK,
        CHAT,
        HANGUP,
        ICE,
        IGNORE,
        OFFER,
        SESSION_HASH_UPDATED,
        SNAPSHOT,
        ZOOM,
        EXPIRED
    }

    /**
     * The constant names must match the keys inside the "to" object, since parseRecipients looks
     * them up by name().
     */
    public enum RecipientType {
        sessionIds,
        teamIds,
        userIds
    }

    private String messageId;

    private Date created;

    private JSONObject json;

    private MessageType type;

    private Map<String, List<String>> recipients;

    private String from;

    private T payload;

    private int ttl;

    /**
     * Any message that fails to parse makes the whole array fail. For duplicate ids the later
     * message wins, and messages without a "messageId" share the null key, which HashMap allows.
     */
    public static Map<String, Message2> parseAll(JSONArray json) throws ParseException, JSONException {
        Map<String, Message2> payloads = new HashMap<>();
        for (int idx = 0; idx < json.length(); idx++) {
            JSONObject data = json.getJSONObject(idx);
            Message2 message = new Message2(data);
            payloads.put(message.getMessageId(), message);
        }
        return payloads;
    }

    /**
     * The order of the three steps matters. First, ids missing from the new map are removed. Next,
     * ids in both maps are merged in place. Last, the ids that remain only in the new map are
     * inserted as new instances. For example, old {a, b} and new {b, c} leave a removed, b merged
     * and c added.
     */
    public static final void syncMessages(Map<String, Message2> newMessages, Map<String, Message2> oldMessages) {
        final Set<String> infectedDevices = new HashSet<>(oldMessages.keySet());
        infectedDevices.removeAll(newMessages.keySet());
        for (String deviceId : infectedDevices) {
            oldMessages.remove(deviceId);
        }
        final Set<String> updatedDevices = new HashSet<>(newMessages.keySet());
        updatedDevices.retainAll(oldMessages.keySet());
        for (String deviceId : updatedDevices) {
            oldMessages.get(deviceId).copyFrom(newMessages.get(deviceId));
        }
        final Set<String> healthyDevices = new HashSet<>(newMessages.keySet());
        healthyDevices.removeAll(oldMessages.keySet());
        for (String deviceId : healthyDevices) {
            oldMessages.put(deviceId, newMessages.get(deviceId));
        }
    }

    public Message2(JSONObject json) throws ParseException, JSONException {
        this.json = json;
        // valueOf throws IllegalArgumentException when the type is unknown or in a different case.
        type = MessageType.valueOf(json.getString("type"));
        // optString returns an empty string when "from" is absent, and opt returns null when
        // "payload" is absent.
        from = json.optString("from");
        // The cast is unchecked, so a payload of another type surfaces only when the caller uses
        // it as T.
        payload = (T) json.opt("payload");
        ttl = json.optInt("ttl", 0);
        if(json.has("created")) {
            // A malformed "created" value throws ParseException out of the constructor.
            created = Token.dateFormat.parse(json.getString("created"));
        }
        else{
            //if there is no create time, treat as version of create now
            created = new Date();
        }
        // Without "to", recipients stays null, which getRecipient handles.
        if (json.has("to")) {
            parseRecipients(json);
        }
        // messageId stays null when the key is absent, and copyFrom and parseAll both allow that.
        if (json.has("messageId") && json.getString("messageId") != null) {
            messageId = json.getString("messageId");
        }
    }

    public MessageType getType() {
        return type;
    }

    public T getPayload() {
        return payload;
    }

    public Map<String, List<String>> getRecipients() {
        return recipients;
    }

    public String getTeamIds() {
        return getRecipient("teamIds");
    }

    /**
     * Returns the first id stored under the given recipient type, or null when there are no
     * recipients, the type is absent or its list is empty.
     */
    public String getRecipient(String type) {
        if(recipients == null)
            return null;
        if(!recipients.containsKey(type))
            return null;
        if(recipients.get(type).size() < 1)
            return null;
        return recipients.get(type).get(0);
    }

    public String getFrom() {
        return from;
    }

    public Date getCreated() {
        return created;
    }

    public String getRaw() {
        return json.toString();
    }

    public String getMessageId() {
        return messageId;
    }

    private void parseRecipients(JSONObject json) throws JSONException {
        recipients = new HashMap<>();
        JSONObject to = json.getJSONObject("to");
        String selectedType = null;
        // The loop keeps the last RecipientType present in declaration order, so userIds wins over
        // teamIds and teamIds over sessionIds. For example, "to" with both sessionIds and userIds
        // stores only userIds.
        for (RecipientType type : RecipientType.values()) {
            selectedType = to.has(type.name()) ? type.name() : selectedType;
        }
        if (!TextUtils.isEmpty(selectedType)) {
            JSONArray identifiers = to.getJSONArray(selectedType);
            List<String> values = new ArrayList<>();
            for (int i = 0; i < identifiers.length(); i++) {
                // Each identifier is cast to String, so a non-string entry throws
                // ClassCastException.
                values.add((String) identifiers.get(i));
            }
            recipients.put(selectedType, values);
        }
    }

    @Override public void copyFrom(Message2 newMessage) {
        // Always make sure that identifiers match before copying over models; otherwise the data is corrupted.
        if (!TextUtils.equals(this.messageId, newMessage.messageId)) {
            FileLogger.wtf("[MESS]", "Not the same message Id");
            return;
        }

        // created is not copied, so a merged message keeps the time it was first parsed with.
        this.json = newMessage.json;
        this.recipients = newMessage.recipients;
        this.from = newMessage.from;
        this.type = newMessage.type;
        this.payload = (T) newMessage.payload;
        this.ttl = newMessage.ttl;
    }

    @Override
    public String toString() {
        return "type='" + type + '\'' +
                ", to=" + recipients +
                ", from='" + from + '\'' +
                ", created=" + created +
                ", payload=" + payload +
                ", ttl=" + ttl +
                '}';
    }
}
