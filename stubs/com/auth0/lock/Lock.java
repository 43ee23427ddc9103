// Stand-in for Auth0 Lock v1's Lock with its Builder: keeps the options the app sets and the authentication
// API that makes and renews the unsigned ID tokens LockActivity hands out. No password, no key.
package com.auth0.lock;

import android.app.Application;

import com.auth0.api.authentication.AuthenticationAPIClient;

public class Lock {
    final boolean closable;
    private final AuthenticationAPIClient authenticationAPIClient;

    Lock(Builder builder) {
        closable = builder.closable;
        authenticationAPIClient = new AuthenticationAPIClient(builder.clientId,
                builder.domainUrl != null ? builder.domainUrl : builder.packageName);
    }

    /** The authentication API: makes and renews ID tokens. */
    public AuthenticationAPIClient getAuthenticationAPIClient() { return authenticationAPIClient; }

    public static class Builder {
        /**
         * Lock's loadFromApplication reads the client id and domain from the app's manifest; this
         * stub keeps only the package name, so both stay null unless set.
         */
        String clientId, domainUrl, packageName = "lock";
        boolean closable;

        /** Takes the defaults from the application: its package names the issuer when no domain is given. */
        public Builder loadFromApplication(Application application) { packageName = application.getPackageName(); return this; }

        /** Whether the user may close the sign-in screen. */
        public Builder closable(boolean closable) { this.closable = closable; return this; }

        /** The client id: the tokens' audience. */
        public Builder clientId(String clientId) { this.clientId = clientId; return this; }

        /** The domain: the tokens' issuer. */
        public Builder domainUrl(String domainUrl) { this.domainUrl = domainUrl; return this; }
    }
}
