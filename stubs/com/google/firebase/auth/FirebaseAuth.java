// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry here serves: a
// plain sign-in service kept on this machine, no network and no crypto.
//
// - Accounts (uid, e-mail, password, display name, e-mail-verified flag, last sign-in provider) and the
//   signed-in uid are kept in the file firebase_auth_accounts.json in the app's files dir (in memory when no
//   app is running). Each Application gets its own instance, so each Robolectric test starts with none.
// - ID tokens (FirebaseUser.getIdToken, getAccessToken) are plain text: "uid:<uid>". The backend replacement
//   maps a bearer token back to its user by taking what follows "uid:". No signature, no expiry.
// - No mail leaves the machine. sendEmailVerification() marks the account verified at once, as if the user had
//   opened the link; a FirebaseUser already held sees it after reload() or the next sign-in, like the real
//   service's cached user. sendPasswordResetEmail() only checks that the account exists. No sign-in links are
//   sent, so signInWithEmailLink() and link credentials fail.
// - Google sign-in: the Google ID token is read (not verified) for its "email" and "name" claims; the account
//   with that e-mail is signed in, or made, with the e-mail counted as verified.
// - Every call answers through an already completed com.google.android.gms.tasks.Task.
package com.google.firebase.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    static final String PASSWORD = "password";
    static final String GOOGLE = "google.com";
    static final String EMAIL_LINK = "emailLink";

    private static FirebaseAuth instance;

    /** Accounts by uid. */
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final Context app;
    private final File file;
    private FirebaseUser currentUser;

    private FirebaseAuth(Context app) {
        this.app = app;
        this.file = app == null ? null : new File(app.getFilesDir(), "firebase_auth_accounts.json");
        String current = null;
        try {
            if (file != null && file.exists()) {
                JSONObject stored = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                JSONArray list = stored.getJSONArray("accounts");
                for (int i = 0; i < list.length(); i++) {
                    accounts.put(list.getJSONObject(i).getString("uid"), list.getJSONObject(i));
                }
                current = stored.optString("current", null);
            }
        } catch (IOException | JSONException e) {
            accounts.clear();
        }
        if (current != null && accounts.containsKey(current)) currentUser = new FirebaseUser(this, accounts.get(current));
    }

    public static synchronized FirebaseAuth getInstance() {
        Context app = FirebaseApp.getApplicationContext();
        if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The listener hears the current state once on registration, then each sign-in and sign-out. */
    public void addAuthStateListener(AuthStateListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
        post(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (isBlank(email) || isBlank(password)) return fail("invalid-email", "An e-mail address and a password are required.");
        if (password.length() < 6) return fail("weak-password", "The password must be 6 characters long or more.");
        if (findByEmail(email) != null) return fail("email-already-in-use", "The email address is already in use by another account.");
        try {
            JSONObject account = new JSONObject()
                    .put("uid", UUID.randomUUID().toString().replace("-", "").substring(0, 28))
                    .put("email", email.trim())
                    .put("password", password)
                    .put("verified", false);
            accounts.put(account.getString("uid"), account);
            return signIn(account, PASSWORD);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        JSONObject account;
        try {
            account = check(credential);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
        return signIn(account, credential.getProvider());
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (findByEmail(email) == null) return fail("user-not-found", "There is no user record corresponding to this identifier.");
        return Tasks.forResult(null);
    }

    /** A sign-in link carries mode=signIn and an oobCode. */
    public boolean isSignInWithEmailLink(String link) {
        return link != null && link.contains("mode=signIn") && link.contains("oobCode=");
    }

    public synchronized Task<AuthResult> signInWithEmailLink(String email, String link) {
        return signInWithCredential(EmailAuthProvider.getCredentialWithLink(email, link));
    }

    public void signOut() {
        synchronized (this) {
            if (currentUser == null) return;
            currentUser = null;
            save();
        }
        notifyListeners();
    }

    /** The signed-in user's ID token and the provider of its sign-in. */
    public synchronized Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        if (currentUser == null) return fail("no-current-user", "There is no signed-in user.");
        return currentUser.getIdToken(forceRefresh);
    }

    // ---- the store, used by FirebaseUser ----

    synchronized JSONObject account(String uid) {
        return accounts.get(uid);
    }

    JSONObject findByEmail(String email) {
        if (email == null) return null;
        for (JSONObject account : accounts.values()) {
            if (account.optString("email").equalsIgnoreCase(email.trim())) return account;
        }
        return null;
    }

    /** The account a credential proves, or the reason it proves none. */
    synchronized JSONObject check(AuthCredential credential) throws FirebaseAuthException {
        String provider = credential.getProvider();
        if (PASSWORD.equals(provider)) {
            JSONObject account = findByEmail(credential.getEmail());
            if (account == null) throw new FirebaseAuthException("user-not-found", "There is no user record corresponding to this identifier.");
            if (!account.optString("password").equals(credential.getSecret()) || credential.getSecret().isEmpty()) {
                throw new FirebaseAuthException("wrong-password", "The password is invalid or the user does not have a password.");
            }
            return account;
        }
        if (GOOGLE.equals(provider)) {
            JSONObject claims = googleClaims(credential.getSecret());
            String email = claims == null ? "" : claims.optString("email");
            if (email.isEmpty()) throw new FirebaseAuthException("invalid-credential", "The Google ID token carries no e-mail address.");
            JSONObject account = findByEmail(email);
            try {
                if (account == null) {
                    account = new JSONObject()
                            .put("uid", UUID.randomUUID().toString().replace("-", "").substring(0, 28))
                            .put("email", email)
                            .put("name", claims.optString("name", email));
                    accounts.put(account.getString("uid"), account);
                }
                account.put("verified", true);
            } catch (JSONException e) {
                throw new FirebaseAuthException("internal-error", e.getMessage());
            }
            return account;
        }
        throw new FirebaseAuthException("invalid-action-code", "This sign-in link is invalid: no sign-in links are sent here.");
    }

    /** The payload of a JWT (header.payload.signature), read without checking its signature. */
    private static JSONObject googleClaims(String idToken) {
        if (idToken == null || idToken.split("\\.").length < 2) return null;
        try {
            byte[] payload = Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    synchronized void update(JSONObject account, String key, Object value) {
        try {
            account.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        save();
    }

    synchronized void save() {
        if (file == null) return;
        try {
            JSONObject stored = new JSONObject().put("accounts", new JSONArray(accounts.values()));
            if (currentUser != null) stored.put("current", currentUser.getUid());
            Files.write(file.toPath(), stored.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot keep the accounts in " + file, e);
        }
    }

    static <T> Task<T> fail(String code, String message) {
        return Tasks.forException(new FirebaseAuthException(code, message));
    }

    private Task<AuthResult> signIn(JSONObject account, String provider) {
        update(account, "provider", provider);
        FirebaseUser before = currentUser;
        currentUser = new FirebaseUser(this, account);
        save();
        if (before == null || !before.getUid().equals(currentUser.getUid())) notifyListeners();
        return Tasks.forResult(new AuthResult(currentUser));
    }

    private void notifyListeners() {
        List<AuthStateListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (AuthStateListener listener : copy) post(listener);
    }

    /** Listeners are called on the main thread, as the real service does. */
    private void post(AuthStateListener listener) {
        Looper main = app == null ? null : Looper.getMainLooper();
        if (main == null) listener.onAuthStateChanged(this);
        else new Handler(main).post(() -> listener.onAuthStateChanged(this));
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
