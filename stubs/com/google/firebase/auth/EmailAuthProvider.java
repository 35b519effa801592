// Stand-in for com.google.firebase.auth.EmailAuthProvider (firebase-auth, not served by any registry here).
package com.google.firebase.auth;

public class EmailAuthProvider {

    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(FirebaseAuth.PASSWORD, email, password);
    }

    public static AuthCredential getCredentialWithLink(String email, String emailLink) {
        // Link credentials always fail here, unlike Firebase.
        return new AuthCredential(FirebaseAuth.EMAIL_LINK, email, emailLink);
    }
}
