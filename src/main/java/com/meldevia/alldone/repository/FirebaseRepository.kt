/*
 * Passes Firebase authentication and profile requests straight to a FirebaseApi, adding no logic
 * of its own. The sign-up, sign-in and password-reset calls return the Play services Task for the
 * caller to observe. updatePassword instead hands its onResult callback through, and updateEmail
 * and getToken are suspending.
 */
package com.meldevia.alldone.repository

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.meldevia.alldone.remote.FirebaseApi

class FirebaseRepository constructor(
    private val fireBaseSource: FirebaseApi
) {

    fun signUpUser(email:String,password: String,fullName:String): Task<AuthResult> =fireBaseSource.signUpUser(email, password, fullName)

    fun signInUser(email:String,password: String,): Task<AuthResult> = fireBaseSource.signInUser(email,password)

    fun signInWithGoogle( acct: GoogleSignInAccount): Task<AuthResult> = fireBaseSource.signInWithGoogle(acct)

    fun sendForgotPassword(email: String): Task<Void> = fireBaseSource.sendForgotPassword(email)

    /**
     * onResult is passed unchanged to FirebaseApi, so whatever outcome it reports arrives through
     * that callback, not through a value produced here.
     */
    fun updatePassword(oldEmail:String,oldTemp: String, newPassword: String, onResult: (Boolean) -> Unit) = fireBaseSource.updatePassword(oldEmail,oldTemp, newPassword, onResult)

    /**
     * Names differ between the layers: this forwards to updateUserName, and the link methods below
     * forward to reauthWithLink and loginWithALink.
     */
    fun updateProfileName(newName: String) = fireBaseSource.updateUserName(newName)
    suspend fun updateEmail(oldEmail: String,oldTemp: String, email: String)= fireBaseSource.updateEmail(oldEmail, oldTemp,email)

    fun reauthenticate(email: String, password: String)= fireBaseSource.reauthenticate(email, password)

    fun reauthenticateWithLink(email: String, link:String)= fireBaseSource.reauthWithLink(email,link)

    fun loginWithLink(email: String, link: String)= fireBaseSource.loginWithALink(email, link)

    suspend fun getToken()=fireBaseSource.getToken()
}
