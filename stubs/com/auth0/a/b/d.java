// Stand-in for Auth0 Lock v1's refresh callback (obfuscated com.auth0.a.b.d): told the renewed ID token or the failure.
package com.auth0.a.b;

public interface d {
    void a(String idToken, String tokenType, int expiresIn);

    void a(Throwable error);
}
