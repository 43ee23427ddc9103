/*
 * Converts signaling messages between Message2 objects and their JSON form, choosing a codec by
 * message type. The static codecsByType table maps each supported MessageType to one of the shared
 * anonymous codecs, and encode and decode just look up the codec and delegate to it. Every encoder
 * builds a JSON object with "type" set to the enum name, an optional "payload" and a "to"
 * recipients object, then wraps it in a Message2. Decoders convert the "payload" field in place,
 * changing the caller's JSONObject, before wrapping it. Failures are logged and turned into null,
 * so a caller gets null both for an unmapped type and for a message that could not be built or
 * parsed.
 */
package io.pristine.eyesight.api.cache;

import io.pristine.eyesight.api.logging.FileLogger;
import io.pristine.eyesight.api.model.LineSet;
import io.pristine.eyesight.api.model.Message2;

import java.text.ParseException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public abstract class MessageCodec<T> {

    /**
     * One tag shared by all the codec instances below, so their log lines are grouped under this
     * class name.
     */
    private static final String logTag = MessageCodec.class.getName();

    /**
     * Codec for messages with no payload: any payload given to encode is ignored, and decode wraps
     * the JSON unchanged.
     */
    private static final MessageCodec<Object> emptyMessageCodec = new MessageCodec<Object>() {

        @Override
        Message2<Object> encodePayload(Map<String, List<String>> recipients, final Message2.MessageType messageType,
                                       Object payload) {
            try {
                JSONObject jsonObject = new JSONObject() {{
                    put("type", messageType.name());
                    // Only ALERT messages get the extra "ttl" field of 3600; HANGUP and SNAPSHOT
                    // share this codec without it.
                    if (messageType == Message2.MessageType.ALERT) {
                        put("ttl", 3_600);
                    }
                }};
                addRecipients(jsonObject, recipients);
                return new Message2<>(jsonObject);
            } catch (Exception ex) {
                FileLogger.error(logTag, "Failed to build message", ex);
            }
            return null;
        }

        @Override
        Message2<Object> decodePayload(JSONObject jsonObject) {
            try {
                return new Message2<>(jsonObject);
            } catch (JSONException | ParseException e) {
                FileLogger.error(logTag, "", e);
            }
            return null;
        }
    };

    /**
     * Codec for types whose payload is a plain string (OFFER, ANSWER, CHAT and others in the
     * table); the string is written and read back as is.
     */
    private static final MessageCodec<String> stringCodec = new MessageCodec<String>() {

        @Override
        Message2<String> encodePayload(Map<String, List<String>> recipients, final Message2.MessageType messageType,
                                       final String payload) {
            try {
                JSONObject jsonObject = new JSONObject() {{
                    put("type", messageType.name());
                    put("payload", payload);
                }};
                addRecipients(jsonObject, recipients);
                return new Message2<>(jsonObject);
            } catch (JSONException | ParseException e) {
                FileLogger.error(logTag, "", e);
            }
            return null;
        }

        @Override
        Message2<String> decodePayload(JSONObject jsonObject) {
            try {
                return new Message2<>(jsonObject);
            } catch (JSONException | ParseException e) {
                FileLogger.error(logTag, "", e);
            }
            return null;
        }
    };

    /**
     * Codec for ZOOM, whose payload is an Integer written directly as a JSON number.
     */
    private static final MessageCodec<Integer> integerCodec = new MessageCodec<Integer>() {

        @Override
        Message2<Integer> encodePayload(Map<String, List<String>> recipients, final Message2.MessageType messageType,
                                        final Integer payload) {
            try {
                JSONObject jsonObject = new JSONObject() {{
                    put("type", messageType.name());
                    put("payload", payload);
                }};
                addRecipients(jsonObject, recipients);
                return new Message2<>(jsonObject);
            } catch (JSONException | ParseException e) {
                FileLogger.error(logTag, "", e);
            }
            return null;
        }

        @Override
        Message2<Integer> decodePayload(JSONObject jsonObject) {
            try {
                return new Message2<>(jsonObject);
            } catch (JSONException | ParseException e) {
                FileLogger.error(logTag, "", e);
            }
            return null;
        }
    };

    /**
     * Codec for ANNOTATION, whose payload travels as the JSON object produced by LineSet.toJson
     * and comes back as a LineSet.
     */
    private static final MessageCodec<LineSet> annotationCodec = new MessageCodec<LineSet>() {

        @Override
        Message2<LineSet> decodePayload(JSONObject jsonObject) {
            try {
                // Parses the nested payload object into a LineSet, then replaces the JSON payload
                // with that object, so the caller's JSONObject is changed.
                LineSet lineSet = new LineSet(jsonObject.getJSONObject("payload"));
                // Forces "type" to ANNOTATION whatever the incoming value was.
                jsonObject.put("type", Message2.MessageType.ANNOTATION.name());
                jsonObject.put("payload", lineSet);
                return new Message2<>(jsonObject);
            } catch (JSONException | ParseException e) {
                FileLogger.error(logTag, "", e);
            }
            return null;
        }

        @Override
        Message2<LineSet> encodePayload(Map<String, List<String>> recipients, final Message2.MessageType messageType,
                                        final LineSet payload) {
            try {
                JSONObject jsonObject = new JSONObject() {{
                    put("type", messageType.name());
                    put("payload", payload.toJson());
                }};
                addRecipients(jsonObject, recipients);
                return new Message2<>(jsonObject);
            } catch (Exception ex) {
                FileLogger.error(logTag, "Failed to build localAnnotations", ex);
            }
            return null;
        }
    };

    /**
     * On encode the SDP is nested as {"type": lowercase SDP type, "sdp": text} under "payload".
     */
    private static final MessageCodec<SessionDescription> sessionDescriptionCodec = new MessageCodec<SessionDescription>() {

        @Override
        Message2<SessionDescription> encodePayload(Map<String, List<String>> recipients, final Message2.MessageType messageType,
                                                   final SessionDescription payload) {
            try {
                JSONObject jsonObject = new JSONObject() {{
                    put("type", messageType.name());
                    put("payload", new JSONObject() {{
                        put("type", payload.type.toString().toLowerCase());
                        put("sdp", payload.description);
                    }});
                }};
                addRecipients(jsonObject, recipients);
                return new Message2<>(jsonObject);
            } catch (JSONException | ParseException e) {
                FileLogger.error(logTag, "", e);
            }
            return null;
        }

        @Override
        public Message2<SessionDescription> decodePayload(JSONObject jsonObject) {
            try {
                // Decode instead reads the top-level "type", lowercased, as the SDP type and the
                // top-level "payload" as the SDP string; fromCanonicalForm accepts the lowercase
                // SDP type names.
                String type = jsonObject.getString("type").toLowerCase();
                jsonObject.put("payload", new SessionDescription(SessionDescription.Type.fromCanonicalForm(type),
                        jsonObject.getString("payload")));
                return new Message2<>(jsonObject);
            } catch (JSONException | ParseException e) {
                FileLogger.error(logTag, "", e);
            }
            return null;
        }
    };

    /**
     * Codec for ICE, sending the candidate line, sdpMid and sdpMLineIndex as a nested payload
     * object.
     */
    private static final MessageCodec<IceCandidate> iceCandidateCodec = new MessageCodec<IceCandidate>() {

        @Override
        Message2<IceCandidate> encodePayload(final Map<String, List<String>> recipients, final Message2.MessageType messageType,
                                             final IceCandidate candidate) {
            try {
                JSONObject jsonObject = new JSONObject() {{
                    put("type", messageType.name());
                }};

                addRecipients(jsonObject, recipients);

                jsonObject.put("payload", new JSONObject() {{
                    put("candidate", candidate.sdp);
                    put("sdpMid", candidate.sdpMid);
                    put("sdpMLineIndex", candidate.sdpMLineIndex);
                }});

                return new Message2<>(jsonObject);
            } catch (JSONException | ParseException e) {
                FileLogger.error(logTag, "", e);
            }
            return null;
        }

        @Override
        public Message2<IceCandidate> decodePayload(JSONObject jsonObject) {
            try {
                // getString and getInt throw JSONException when a field is missing; that is caught
                // below, logged, and null is returned.
                JSONObject payload = jsonObject.getJSONObject("payload");
                // The payload is replaced in the caller's JSONObject by an IceCandidateKey built
                // from the three fields.
                jsonObject.put("payload", new IceCandidateKey(
                                payload.getString("sdpMid"),
                                payload.getInt("sdpMLineIndex"),
                                payload.getString("candidate")
                        )
                );
                return new Message2<>(jsonObject);
            } catch (JSONException | ParseException e) {
                FileLogger.error(logTag, "", e);
            }
            return null;
        }
    };

    /**
     * Any MessageType not listed here makes encode and decode return null. Raw MessageCodec values
     * allow one map to hold codecs of different payload types.
     */
    private static Map<Message2.MessageType, MessageCodec> codecsByType =
            new EnumMap<Message2.MessageType, MessageCodec>(Message2.MessageType.class) {{
                put(Message2.MessageType.ANSWER, stringCodec);
                put(Message2.MessageType.CALL_SETUP, stringCodec);
                put(Message2.MessageType.CALL_SETUP_ACK, stringCodec);
                put(Message2.MessageType.CHAT, stringCodec);
                put(Message2.MessageType.HANGUP, emptyMessageCodec);
                put(Message2.MessageType.SNAPSHOT, emptyMessageCodec);
                put(Message2.MessageType.ICE, iceCandidateCodec);
                put(Message2.MessageType.OFFER, stringCodec);
                put(Message2.MessageType.SESSION_HASH_UPDATED, stringCodec);
                put(Message2.MessageType.PONG, stringCodec);
                put(Message2.MessageType.ALERT, emptyMessageCodec);
                put(Message2.MessageType.ABORT, stringCodec);
                put(Message2.MessageType.ANNOTATION, annotationCodec);
                put(Message2.MessageType.ZOOM, integerCodec);
            }};

    // Only the first recipient group is written; without one, "to" stays an empty object.
    private static void addRecipients(JSONObject jsonObject, Map<String, List<String>> recipients) throws JSONException {
        JSONObject to = new JSONObject();
        try {
            // Which key counts as first depends on the iteration order of the map passed in. An
            // empty or null map throws here, and the catch leaves "to" empty.
            String key = recipients.keySet().iterator().next();
            to.put(key, new JSONArray(recipients.get(key)));
        } catch (Exception ignored) {
        }

        jsonObject.put("to", to);
    }

    /**
     * Returns null when no codec is registered for messageType or when encoding fails.
     */
    public static <T> Message2<T> encode(Map<String, List<String>> recipients, Message2.MessageType messageType, T payload) {

        if (!codecsByType.containsKey(messageType)) {
            return null;
        }

        // The cast is not checked: the payload's runtime type must match the codec registered for
        // messageType, for example a String for CHAT and an Integer for ZOOM.
        @SuppressWarnings("unchecked")
        MessageCodec<T> messageCodec = codecsByType.get(messageType);
        return messageCodec.encodePayload(recipients, messageType, payload);
    }

    /**
     * Returns a raw Message2 because the payload type depends on the codec chosen at run time;
     * null means the type is unmapped or the JSON failed to decode.
     */
    public static Message2 decode(Message2.MessageType messageType, JSONObject jsonObject) {

        if (!codecsByType.containsKey(messageType)) {
            return null;
        }

        return codecsByType.get(messageType).decodePayload(jsonObject);
    }

    /**
     * Implementations build the whole outgoing JSON, including "to", and return null on failure
     * instead of throwing.
     */
    abstract Message2<T> encodePayload(Map<String, List<String>> recipients, Message2.MessageType messageType,
                                       T payload);

    /**
     * Implementations may change the given object's "payload" in place and return null when
     * parsing fails.
     */
    abstract Message2<T> decodePayload(JSONObject object);
}
