// Stand-in for com.google.firebase.auth.AuthResult (firebase-auth, not served by any registry here): the outcome
// of a sign-in of the FirebaseAuth stand-in.
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
