// Stand-in for Auth0 Lock v1's RefreshIdTokenCallback: told the renewed ID token or the failure.
package com.auth0.api.callback;

public interface RefreshIdTokenCallback {
    void onSuccess(String idToken, String tokenType, int expiresIn);

    void onFailure(Throwable error);
}
