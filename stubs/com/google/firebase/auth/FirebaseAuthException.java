// Stand-in for com.google.firebase.auth.FirebaseAuthException (firebase-auth, not served by any registry here):
// why a call of the FirebaseAuth stand-in failed.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
