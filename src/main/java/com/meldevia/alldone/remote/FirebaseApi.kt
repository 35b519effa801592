/*
 * Wraps Firebase Authentication for sign-up, sign-in, password reset, credential changes and token
 * fetching. Simple methods return the Firebase Task for the caller to observe, while
 * updatePassword reports through a callback. updateEmail and getToken suspend on their tasks with
 * await. Password and email changes first reauthenticate the current user with the old email and
 * password, and apply the change only after that succeeds.
 */
package com.meldevia.alldone.remote

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest

import kotlinx.coroutines.tasks.await

import timber.log.Timber

class FirebaseApi(private val firebaseAuth: FirebaseAuth) {

    /**
     * Only email and password reach Firebase, and the task completes with the new user's
     * AuthResult.
     */
    fun signUpUser(
        email: String,
        password: String,
        fullName: String,
    ): Task<AuthResult> {
        val result = firebaseAuth.createUserWithEmailAndPassword(email, password)
        return result
    }

    fun signInUser(
        email: String,
        password: String,
    ): Task<AuthResult> {
        val result = firebaseAuth.signInWithEmailAndPassword(email, password)
        return result
    }

    /**
     * Exchanges the Google account's ID token for a Firebase credential, passing null as the
     * access token.
     */
    fun signInWithGoogle(acct: GoogleSignInAccount): Task<AuthResult> {
        val authCredential = GoogleAuthProvider.getCredential(acct.idToken, null)
        return firebaseAuth.signInWithCredential(authCredential)
    }

    fun sendForgotPassword(email: String): Task<Void> {
        return firebaseAuth.sendPasswordResetEmail(email)
    }

    /**
     * Reads the current user from the default FirebaseAuth instance, not the injected one.
     * onResult gets false when reauthentication fails, and otherwise gets the outcome of the
     * password update. If no user is signed in, no listener runs and onResult is never called.
     */
    fun updatePassword(oldEmail: String, oldTemp: String, newPassword: String, onResult: (Boolean) -> Unit) {
        val currentFireBaseUser = FirebaseAuth.getInstance().getCurrentUser()

        val credential = EmailAuthProvider.getCredential(
            oldEmail, oldTemp
        )

        currentFireBaseUser?.reauthenticate(credential)
            ?.addOnCompleteListener(OnCompleteListener { reauthTask ->
                if (!reauthTask.isSuccessful) {
                    Timber.e("Error reauthenticating ${reauthTask.exception}")
                    onResult(false)
                    return@OnCompleteListener
                }
                Timber.d("User re-authenticated.")
                val user = FirebaseAuth.getInstance().getCurrentUser()

                user?.updatePassword(newPassword)
                    ?.addOnCompleteListener(OnCompleteListener<Void?> { task ->
                        if (task.isSuccessful) {
                            Timber.i("User password updated.")
                        }
                        onResult(task.isSuccessful)
                    })
            })
    }

    /**
     * The profile update is started but not awaited, so the method returns before the new name is
     * stored. An IllegalStateException thrown while starting it is caught and dropped.
     */
    fun updateUserName(newName: String) {
        val profileUpdate: UserProfileChangeRequest.Builder =
            UserProfileChangeRequest.Builder().apply {
                displayName = newName
            }
        try {
            firebaseAuth.currentUser?.updateProfile(profileUpdate.build())
        } catch (e: IllegalStateException) {

        }
    }

    /**
     * Suspends until reauthentication and then the email change finish, and logs and rethrows
     * either failure. With no current user both steps are skipped and the function returns
     * normally.
     */
    suspend fun updateEmail(oldEmail: String, oldTemp: String, email: String) {
        val currentFireBaseUser = FirebaseAuth.getInstance().getCurrentUser()

        val credential = EmailAuthProvider.getCredential(
            oldEmail, oldTemp
        )

        try {
            currentFireBaseUser?.reauthenticate(credential)?.await()
        } catch (e: Exception) {
            Timber.e("Error reauthenticating $e")
            throw e
        }
        Timber.d("User re-authenticated.")
        val user = FirebaseAuth.getInstance().getCurrentUser()
        user?.let {
            try {
                it.updateEmail(email).await()
                Timber.i("User email address updated.")
            } catch (e: Exception) {
                Timber.e("User email ERRROR $e")
                throw e
            }
        }


    }

    /**
     * Signs in only when Firebase recognises the link as an email sign-in link, and the outcome is
     * only logged.
     */
    fun loginWithALink(email: String, emailLink: String) {
        if (firebaseAuth.isSignInWithEmailLink(emailLink)) {
            firebaseAuth.signInWithEmailLink(email, emailLink)
                .addOnCompleteListener { task: Task<AuthResult?> ->
                    if (task.isSuccessful) {
                        Timber.d("Successfully signed in with email link!")
                        val authResult = task.result
                    } else {
                        Timber.e("Error signing in with email link " + task.exception)
                    }
                }
        }
    }

    /**
     * Failures of this email-link reauthentication are logged, not reported to the caller.
     */
    fun reauthWithLink(email: String, emailLink: String) {
        val credential = EmailAuthProvider.getCredentialWithLink(email, emailLink)
        firebaseAuth.currentUser?.reauthenticateAndRetrieveData(credential)?.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Timber.e("Error reauthenticating ${task.exception}")
            }
        }
    }

    /**
     * Returns at once when no user is signed in, and the outcome is not passed back.
     */
    fun reauthenticate(email: String, password: String) {
        val firebaseUser = firebaseAuth.currentUser ?: return
        val credential = EmailAuthProvider.getCredential(
            email, password
        )

        firebaseUser.reauthenticate(credential)
            .addOnCompleteListener(OnCompleteListener {
                Timber.d("User re-authenticated.")
            })
    }

    /**
     * Passing false lets Firebase return the cached ID token unless it has expired. Only the
     * token's last seven characters are logged, and any failure yields null.
     */
    suspend fun getToken(): String? {
        return try {
            val result = firebaseAuth.getAccessToken(false).await()
            Timber.i("firebase getToken:success, token: %s", result?.token?.takeLast(7))
            result?.token
        } catch (e: Exception) {
            Timber.e(e, "firebase getIdToken:failure")
            null
        }
    }
}
