// Stand-in for Auth0 Lock v1's Lock (obfuscated com.auth0.lock.b_2) with its builder (b_2.a_2): makes the
// unsigned ID tokens LockActivity hands out and renews them from a refresh token. No password, no key.
// ID token: base64url (no padding) of {"alg":"none","typ":"JWT"} "." payload {iss, aud, sub = email, iat, exp} "."
// (empty signature). Refresh token: the same kind of JWT; its payload's "sub" names the user, an "exp" in
// the past makes the refresh fail.
package com.auth0.lock;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.auth0.a.b.d;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class b_2 {
    /** Lifetime of an ID token, in seconds. */
    static final int LIFETIME = 10 * 60 * 60;
    final String clientId, issuer;
    final boolean closable;

    b_2(a_2 builder) {
        clientId = builder.clientId;
        issuer = builder.domain != null ? builder.domain : builder.packageName;
        closable = builder.closable;
    }

    /** The authentication API: renews ID tokens. */
    public Api a() { return new Api(); }

    /** A new ID token naming the user by email. */
    String idToken(String email) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload = new JSONObject().put("iss", issuer).put("aud", clientId).put("sub", email)
                .put("iat", now).put("exp", now + LIFETIME);
        return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(payload.toString()) + ".";
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public class Api {
        /** Asks for a new ID token for the user the refresh token names. */
        public Refresh c(String refreshToken) { return new Refresh(refreshToken); }
    }

    public class Refresh {
        private final String refreshToken;

        Refresh(String refreshToken) { this.refreshToken = refreshToken; }

        /** Answers the callback on the main looper. */
        public void a(final d callback) {
            Runnable answer;
            try {
                JSONObject payload = new JSONObject(new String(Base64.decode(refreshToken.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
                if (payload.has("exp") && payload.getLong("exp") * 1000 < System.currentTimeMillis()) {
                    throw new IllegalArgumentException("refresh token expired");
                }
                final String idToken = idToken(payload.getString("sub"));
                answer = () -> callback.a(idToken, "Bearer", LIFETIME);
            } catch (Exception e) {
                answer = () -> callback.a(e);
            }
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }

    /** The Lock's builder. */
    public static class a_2 {
        String clientId, domain, packageName = "lock";
        boolean closable;

        /** Takes the defaults from the application: its package names the issuer when no domain is given. */
        public a_2 a(Application application) { packageName = application.getPackageName(); return this; }

        /** Whether the user may close the sign-in screen. */
        public a_2 a(boolean closable) { this.closable = closable; return this; }

        /** The client id: the tokens' audience. */
        public a_2 a(String clientId) { this.clientId = clientId; return this; }

        /** The domain: the tokens' issuer. */
        public a_2 c(String domain) { this.domain = domain; return this; }
    }
}
