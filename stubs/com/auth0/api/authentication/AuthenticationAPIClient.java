// Stand-in for Auth0 Lock v1's AuthenticationAPIClient: makes the unsigned ID tokens LockActivity hands out and
// renews them from a refresh token. No password, no key.
// ID token: base64url (no padding) of {"alg":"none","typ":"JWT"} "." payload {iss, aud, sub = email, iat, exp} "."
// (empty signature). Refresh token: the same kind of JWT; its payload's "sub" names the user, an "exp" in
// the past makes the refresh fail.
package com.auth0.api.authentication;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.auth0.api.callback.RefreshIdTokenCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class AuthenticationAPIClient {
    /** Lifetime of an ID token, in seconds. */
    static final int LIFETIME = 10 * 60 * 60;
    private final String clientId, issuer;

    public AuthenticationAPIClient(String clientId, String issuer) {
        this.clientId = clientId;
        this.issuer = issuer;
    }

    /** A new ID token naming the user by email. */
    public String idToken(String email) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONObject payload = new JSONObject().put("iss", issuer).put("aud", clientId).put("sub", email)
                .put("iat", now).put("exp", now + LIFETIME);
        return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(payload.toString()) + ".";
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** Asks for a new ID token for the user the refresh token names. */
    public DelegationRequest delegationWithRefreshToken(String refreshToken) { return new DelegationRequest(refreshToken); }

    public class DelegationRequest {
        private final String refreshToken;

        DelegationRequest(String refreshToken) { this.refreshToken = refreshToken; }

        /** Answers the callback on the main looper. */
        public void start(final RefreshIdTokenCallback callback) {
            Runnable answer;
            try {
                // The Auth0 service checks a refresh token on its servers; this stub only decodes
                // the token's payload, ignores any signature and treats a token without exp as
                // never expiring.
                JSONObject payload = new JSONObject(new String(Base64.decode(refreshToken.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
                if (payload.has("exp") && payload.getLong("exp") * 1000 < System.currentTimeMillis()) {
                    throw new IllegalArgumentException("refresh token expired");
                }
                final String idToken = idToken(payload.getString("sub"));
                answer = () -> callback.onSuccess(idToken, "Bearer", LIFETIME);
            } catch (Exception e) {
                answer = () -> callback.onFailure(e);
            }
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }
}
