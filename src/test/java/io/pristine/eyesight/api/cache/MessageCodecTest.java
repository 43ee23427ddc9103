/*
 * Checks that MessageCodec encodes each message type to the JSON layout the server expects and
 * decodes server JSON back into Message2. It also checks Message2's own parsing of type, date and
 * recipients, and how syncMessages merges messages. encoded() and decoded() convert between
 * MessageCodec and org.json so each assertion can compare fields or exact text.
 */
package io.pristine.eyesight.api.cache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.webrtc.IceCandidate;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.pristine.eyesight.api.ApiTestApplication;
import io.pristine.eyesight.api.model.LineSet;
import io.pristine.eyesight.api.model.Message2;
import io.pristine.eyesight.api.model.Message2.MessageType;

import static io.pristine.eyesight.api.model.Message2.MessageType.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApiTestApplication.class)
public class MessageCodecTest {
    /**
     * Types whose payload is a plain string, both when encoded and when decoded.
     */
    private static final MessageType[] STRING_TYPES = {ABORT, ANSWER, CALL_SETUP, CALL_SETUP_ACK, CHAT, OFFER, PONG, SESSION_HASH_UPDATED};
    private static final String ANNOTATION_JSON = "{\"image_id\":\"img1\",\"lines\":[{\"oid\":\"l1\",\"color\":\"FF0000\",\"points\":[1,2,3,4]}]}";

    @Test
    public void encodeWritesTypeFirstRecipientsAndPayloadOfEachType() throws Exception {
        // A LinkedHashMap fixes the iteration order teamIds then userIds; the encoded "to" keeps
        // only teamIds.
        Map<String, List<String>> to = new LinkedHashMap<>();
        to.put("teamIds", Collections.singletonList("t1"));
        to.put("userIds", Collections.singletonList("u1"));
        for (MessageType type : STRING_TYPES) {
            JSONObject json = encoded(to, type, "p");
            assertEquals(type.name(), json.getString("type"));
            assertEquals("{\"teamIds\":[\"t1\"]}", json.getJSONObject("to").toString());
            assertEquals("p", json.getString("payload"));
        }
        // An ALERT gets a ttl of 3600 and no payload, whatever is passed.
        JSONObject alert = encoded(to, ALERT, "ignored");
        assertEquals(3600, alert.getInt("ttl"));
        assertFalse(alert.has("payload"));
        for (MessageType type : new MessageType[]{HANGUP, SNAPSHOT}) {
            // With a null payload, only type and to are written, in that order.
            assertEquals("{\"type\":\"" + type + "\",\"to\":{\"teamIds\":[\"t1\"]}}", encoded(to, type, null).toString());
        }
        assertEquals(42, encoded(to, ZOOM, 42).getInt("payload"));
        assertEquals("{\"candidate\":\"candidate:1\",\"sdpMid\":\"audio\",\"sdpMLineIndex\":0}",
                encoded(to, ICE, new IceCandidate("audio", 0, "candidate:1")).getJSONObject("payload").toString());
        JSONObject lines = encoded(to, ANNOTATION, new LineSet(new JSONObject(ANNOTATION_JSON))).getJSONObject("payload");
        assertEquals("img1", lines.getString("image_id"));
        assertEquals("{\"oid\":\"l1\",\"color\":\"FF0000\",\"points\":[1,2,3,4]}", lines.getJSONArray("lines").get(0).toString());

        // No recipients still give an empty "to" object rather than none.
        assertEquals("{}", encoded(Collections.<String, List<String>>emptyMap(), HANGUP, null).getJSONObject("to").toString());
        for (MessageType type : new MessageType[]{CONNECT, DISCONNECT, ERROR, AV_STATE, IGNORE, EXPIRED}) {
            // These types have no encoder, so encode returns null instead of a message.
            assertNull(MessageCodec.encode(to, type, "p"));
        }
    }

    @Test
    public void decodeReadsServerMessagesOfEachType() throws Exception {
        for (MessageType type : STRING_TYPES) {
            Message2 message = decoded(type, "\"p\"");
            assertEquals(type, message.getType());
            assertEquals("p", message.getPayload());
            assertEquals("s2", message.getFrom());
            assertEquals("m1", message.getMessageId());
            // 2020-01-02T03:04:05.006Z is 1,577,923,200 s at the start of that day plus 11,045 s,
            // with 6 ms added; this checks UTC and the milliseconds.
            assertEquals(1577934245006L, message.getCreated().getTime());
            assertEquals(Collections.singletonMap("sessionIds", Arrays.asList("s1")), message.getRecipients());
        }
        IceCandidate candidate = (IceCandidate) decoded(ICE, "{\"candidate\":\"candidate:1\",\"sdpMid\":\"video\",\"sdpMLineIndex\":1}").getPayload();
        assertEquals("video", candidate.sdpMid);
        assertEquals(1, candidate.sdpMLineIndex);
        assertEquals("candidate:1", candidate.sdp);
        // The expected 7 boxes to Integer, so the payload must decode as an Integer, not a Long.
        assertEquals(7, decoded(ZOOM, "7").getPayload());
        LineSet lineSet = (LineSet) decoded(ANNOTATION, ANNOTATION_JSON).getPayload();
        assertEquals("img1", lineSet.imageId);
        assertEquals(1, lineSet.lines.length);
        assertEquals(HANGUP, decoded(HANGUP, "\"x\"").getType());
        assertEquals(ALERT, decoded(ALERT, "\"\"").getType());

        // A type the codec cannot decode, or a payload missing the fields its type needs, gives
        // null rather than an exception.
        assertNull("no codec", decoded(AV_STATE, "\"x\""));
        assertNull("ICE without its fields", decoded(ICE, "{\"candidate\":\"c\"}"));
        assertNull("lines that are no LineSet", decoded(ANNOTATION, "{\"lines\":[]}"));
    }

    @Test
    public void message2RejectsUnknownTypesAndBadDatesAndKeepsTheLastRecipientKind() throws Exception {
        // The type name must match exactly; alert in lowercase is rejected.
        assertThrows(IllegalArgumentException.class, () -> new Message2(new JSONObject("{\"type\":\"alert\"}")));
        assertThrows(ParseException.class, () -> new Message2(new JSONObject("{\"type\":\"ALERT\",\"created\":\"yesterday\"}")));
        Message2 message = new Message2(new JSONObject("{\"type\":\"ALERT\",\"to\":{\"userIds\":[\"u1\"],\"teamIds\":[\"t1\"]}}"));
        // Of the two recipient kinds given, only userIds is kept.
        assertEquals(Collections.singletonMap("userIds", Arrays.asList("u1")), message.getRecipients());
        assertNull(message.getMessageId());
        // With no created field, the date is set to about now.
        assertTrue(Math.abs(message.getCreated().getTime() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void syncMessagesMergesMessagesWithoutAnId() throws Exception {
        // parseAll keys by messageId, so messages without one share the null key, and syncMessages
        // replaces a's payload with b.
        Map<String, Message2> old = Message2.parseAll(new JSONArray("[{\"type\":\"CHAT\",\"payload\":\"a\"}]"));
        Message2.syncMessages(Message2.parseAll(new JSONArray("[{\"type\":\"CHAT\",\"payload\":\"b\"}]")), old);
        assertEquals("b", old.get(null).getPayload());
    }

    private static <T> JSONObject encoded(Map<String, List<String>> to, MessageType type, T payload) throws Exception {
        // Parses the encoded message's raw text back into JSON so fields and text can be checked.
        return new JSONObject(MessageCodec.encode(to, type, payload).getRaw());
    }

    private static Message2 decoded(MessageType type, String payload) throws Exception {
        // Wraps the payload text, taken as raw JSON, in a full server message from s2 to s1 with a
        // fixed id and date.
        return MessageCodec.decode(type, new JSONObject("{\"type\":\"" + type + "\",\"from\":\"s2\",\"messageId\":\"m1\","
                + "\"created\":\"2020-01-02T03:04:05.006Z\",\"to\":{\"sessionIds\":[\"s1\"]},\"payload\":" + payload + "}"));
    }
}
