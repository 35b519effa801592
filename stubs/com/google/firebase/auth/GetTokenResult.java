// Stand-in for com.google.firebase.auth.GetTokenResult (firebase-auth, not served by any registry here): an ID
// token of the FirebaseAuth stand-in, "uid:<uid>" (see FirebaseAuth.java), and the provider of the sign-in.
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;
    private final String signInProvider;

    GetTokenResult(String token, String signInProvider) {
        this.token = token;
        this.signInProvider = signInProvider;
    }

    public String getToken() {
        return token;
    }

    public String getSignInProvider() {
        return signInProvider;
    }
}
