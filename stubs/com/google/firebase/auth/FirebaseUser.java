// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth, not served by any registry here): a signed-in
// account of the FirebaseAuth stand-in (see FirebaseAuth.java for how accounts, tokens and verification work).
// Its fields are a copy of the account taken at sign-in; reload() takes a fresh copy.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;
    private String email;
    private String displayName;
    private boolean emailVerified;
    private String provider;

    FirebaseUser(FirebaseAuth auth, JSONObject account) {
        this.auth = auth;
        this.uid = account.optString("uid");
        copy(account);
    }

    private void copy(JSONObject account) {
        email = account.optString("email");
        displayName = account.has("name") ? account.optString("name") : null;
        emailVerified = account.optBoolean("verified");
        provider = account.optString("provider", FirebaseAuth.PASSWORD);
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** The token is "uid:<uid>" (see FirebaseAuth.java); it fails once the account is gone. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored and the token never expires or changes, unlike Firebase, which
        // returns a signed JWT and refreshes it.
        if (auth.account(uid) == null) return gone();
        return Tasks.forResult(new GetTokenResult("uid:" + uid, provider));
    }

    public Task<Void> reload() {
        JSONObject account = auth.account(uid);
        if (account == null) return gone();
        synchronized (auth) {
            copy(account);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        Task<AuthResult> result = reauthenticateAndRetrieveData(credential);
        return result.isSuccessful() ? Tasks.forResult(null) : Tasks.forException(result.getException());
    }

    public Task<AuthResult> reauthenticateAndRetrieveData(AuthCredential credential) {
        try {
            if (!auth.check(credential).optString("uid").equals(uid)) {
                return FirebaseAuth.fail("user-mismatch", "The credential given does not belong to this user.");
            }
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new AuthResult(this));
    }

    public Task<Void> updatePassword(String password) {
        JSONObject account = auth.account(uid);
        if (account == null) return gone();
        // No recent sign-in is asked for here, unlike Firebase, which can fail this call with
        // requires-recent-login.
        if (password == null || password.length() < 6) return FirebaseAuth.fail("weak-password", "The password must be 6 characters long or more.");
        auth.update(account, "password", password);
        return Tasks.forResult(null);
    }

    /** A new address starts unverified. */
    public Task<Void> updateEmail(String newEmail) {
        JSONObject account = auth.account(uid);
        if (account == null) return gone();
        if (newEmail == null || newEmail.trim().isEmpty()) return FirebaseAuth.fail("invalid-email", "The email address is badly formatted.");
        // As in updatePassword, no recent sign-in is checked, while Firebase may refuse with
        // requires-recent-login.
        synchronized (auth) {
            JSONObject holder = auth.findByEmail(newEmail);
            if (holder != null && holder != account) {
                return FirebaseAuth.fail("email-already-in-use", "The email address is already in use by another account.");
            }
            if (holder == null) auth.update(account, "verified", false);
            auth.update(account, "email", newEmail.trim());
            copy(account);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        JSONObject account = auth.account(uid);
        if (account == null) return gone();
        if (request.getDisplayName() != null) {
            synchronized (auth) {
                auth.update(account, "name", request.getDisplayName());
                displayName = request.getDisplayName();
            }
        }
        return Tasks.forResult(null);
    }

    /** No mail is sent: the account counts as verified at once; this object sees it after reload(). */
    public Task<Void> sendEmailVerification() {
        JSONObject account = auth.account(uid);
        if (account == null) return gone();
        auth.update(account, "verified", true);
        return Tasks.forResult(null);
    }

    private static <T> Task<T> gone() {
        return FirebaseAuth.fail("user-not-found", "There is no user record corresponding to this identifier.");
    }
}
