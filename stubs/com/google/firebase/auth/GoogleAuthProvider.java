// Stand-in for com.google.firebase.auth.GoogleAuthProvider (firebase-auth, not served by any registry here).
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    /** The access token is not used: the FirebaseAuth stand-in reads the ID token's claims. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(FirebaseAuth.GOOGLE, null, idToken);
    }
}
