// Stand-in for com.google.firebase.auth.AuthCredential (firebase-auth, not served by any registry here): what a
// user proves who they are with: an e-mail and password, a Google ID token or an e-mail link.
package com.google.firebase.auth;

public class AuthCredential {

    private final String provider;
    private final String email;
    private final String secret;

    AuthCredential(String provider, String email, String secret) {
        this.provider = provider;
        this.email = email;
        this.secret = secret == null ? "" : secret;
    }

    public String getProvider() {
        return provider;
    }

    String getEmail() {
        return email;
    }

    /** The password, the Google ID token or the link. */
    String getSecret() {
        return secret;
    }
}
