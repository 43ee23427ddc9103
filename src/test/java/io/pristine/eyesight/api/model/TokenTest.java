/*
 * Checks that Token parses a dotted header.payload.signature string whose middle part is base64url
 * JSON, and which malformed inputs make it throw.
 */
package io.pristine.eyesight.api.model;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Base64;

import io.pristine.eyesight.api.ApiTestApplication;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = ApiTestApplication.class)
public class TokenTest {

    @Test
    public void base64urlPayloadDecodes() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The >>>? in sub makes the encoding use base64url's own characters, - or _, as the next
        // line checks.
        String payload = base64url("{\"iss\":\"https://auth.example/\",\"sub\":\"user>>>?\",\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}");
        assertTrue(payload.matches(".*[-_].*"));
        // An empty signature after the last dot, with a header of alg none; the constructor must
        // only not throw.
        new Token(base64url("{\"alg\":\"none\"}") + "." + payload + ".");
    }

    @Test
    public void malformedTokensThrow() {
        assertThrows(JSONException.class, () -> new Token("h." + base64url("not json") + ".s"));
        // Valid JSON that lacks the iat and exp of the token above still throws.
        assertThrows(JSONException.class, () -> new Token("h." + base64url("{\"iss\":\"x\",\"sub\":\"u\"}") + ".s"));
        // With no dots there is no middle part to read.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new Token("no-dots"));
    }

    private static String base64url(String text) {
        // No padding, as in tokens; getBytes uses the default charset, which is harmless for this
        // ASCII text.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes());
    }
}
