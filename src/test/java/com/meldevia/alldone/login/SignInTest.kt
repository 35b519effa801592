/*
 * Runs the sign-up, sign-in and sign-out flows of MainActivity end to end under Robolectric. Each
 * test prepares accounts in FirebaseAuth and opens the app lazily through the activity property.
 * It then types into fields, clicks buttons and reads the navigation destination, field errors,
 * toasts and dialogs. Because the activity is lazy, accounts set up before its first use are in
 * place when the app starts. Asynchronous results are awaited with waitFor before being asserted,
 * and some tests start BackendServer to check the user record it received.
 */
package com.meldevia.alldone.login

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.util.Base64
import android.view.View
import java.time.Duration
import android.widget.EditText
import androidx.navigation.Navigation
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.backend.BackendServer
import com.meldevia.alldone.closeApp
import com.meldevia.alldone.goOnline
import com.meldevia.alldone.idleMain
import com.meldevia.alldone.openApp
import com.meldevia.alldone.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SignInTest {

    /**
     * FirebaseAuth is fetched on each use rather than kept in a field.
     */
    private val auth get() = FirebaseAuth.getInstance()

    /** MainActivity as a person opens it. */
    private val activity by lazy { openApp().get() }

    /**
     * Each test is a new process of the app, whose App starts WorkManager anew (App is made only once the test asks
     * for it, after this).
     */
    @Before
    fun online() {
        goOnline()
    }

    @After
    fun endProcess() {
        closeApp()
    }

    /** An account of the auth stand-in, signed out unless asked. */
    private fun account(email: String, password: String, verified: Boolean = true, signedIn: Boolean = false) {
        auth.createUserWithEmailAndPassword(email, password)
        if (verified) auth.currentUser!!.run { sendEmailVerification(); reload() }
        // Creating an account signs it in, so it is signed out again unless signedIn is asked for.
        if (!signedIn) auth.signOut()
    }

    /**
     * The first call creates the activity through the lazy property.
     */
    private fun destination() = Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id

    /** A tap, a moment after the last one (the buttons ignore taps that follow each other quickly). */
    private fun click(id: Int) {
        idleMain(Duration.ofSeconds(2))
        activity.findViewById<View>(id).performClick()
        // idleMain runs the work the click posted before the next step reads the screen.
        idleMain()
    }

    /**
     * setText replaces the field's whole content, so a later call on the same field drops what was
     * typed before.
     */
    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun error(id: Int) = activity.findViewById<TextInputLayout>(id).error?.toString()

    private fun string(id: Int) = activity.getString(id)

    private fun welcome() = waitFor("the welcome screen did not open") { destination() == R.id.mainFragment }

    private fun openSignIn() {
        welcome()
        click(R.id.main_sign_in_button)
        assertEquals(R.id.loginFragment, destination())
    }

    private fun signIn(email: String, password: String) {
        type(R.id.login_email_edit_text, email)
        type(R.id.login_password_edit_text, password)
        click(R.id.login_sign_in_button)
    }

    @Test
    fun newUserSignsUpFromTheWelcomeScreen() {
        val server = BackendServer.start()
        welcome()
        click(R.id.main_sign_up_text)
        assertEquals(R.id.signUpFragment, destination())
        type(R.id.sign_up_full_name_edit_text, "Ada Lovelace")
        type(R.id.sign_up_email_edit_text, "ada@example.org")
        type(R.id.sign_up_password_edit_text, "engines12")
        click(R.id.sign_up_btn)
        waitFor("the task list did not open") { destination() == R.id.tasksFragment }

        assertEquals(R.id.tasksFragment, destination())
        val user = auth.currentUser!!
        assertEquals("ada@example.org", user.email)
        // The name typed on the form reaches the backend's record under the new uid.
        assertEquals("Ada Lovelace", server.users[user.uid]?.displayName)
    }

    @Test
    fun signUpFormRejectsBlockedDomainsShortPasswordsAndTakenAddresses() {
        account("taken@example.org", "password1")
        welcome()
        click(R.id.main_sign_up_text)
        type(R.id.sign_up_full_name_edit_text, "Bob")
        type(R.id.sign_up_email_edit_text, "bob@mailinator.com")
        type(R.id.sign_up_password_edit_text, "password1")
        click(R.id.sign_up_btn)
        // The domain is on the blocked list, so the email field shows the invalid error even
        // though the password is acceptable.
        assertEquals(string(R.string.error_email_is_not_valid), error(R.id.sign_up_email_input))

        type(R.id.sign_up_email_edit_text, "bob@example.org")
        type(R.id.sign_up_password_edit_text, "short")
        click(R.id.sign_up_btn)
        // Five characters is too short, and the error shows on the password field.
        assertEquals(string(R.string.error_password_too_short), error(R.id.sign_up_password_input))

        type(R.id.sign_up_email_edit_text, "taken@example.org")
        type(R.id.sign_up_password_edit_text, "password1")
        click(R.id.sign_up_btn)
        // An address already in use fails only at sign-up, shown by a toast. The screen stays and
        // no one is signed in.
        waitFor("no toast answered") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(string(R.string.sign_up_error), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.signUpFragment, destination())
        assertNull(auth.currentUser)
    }

    @Test
    fun registeredUserSignsInWithEmail() {
        account("grace@example.org", "compiler1")
        openSignIn()
        signIn("grace@example.org", "compiler1")
        waitFor("the task list did not open") { destination() == R.id.tasksFragment }

        assertEquals(R.id.tasksFragment, destination())
        assertEquals("grace@example.org", auth.currentUser?.email)
    }

    @Test
    fun signInFormNamesEmptyFieldsAndRefusesAWrongPassword() {
        account("grace@example.org", "compiler1")
        openSignIn()
        // With both fields empty the email error is shown, and once an email is given the empty
        // password is named instead.
        signIn("", "")
        assertEquals(string(R.string.error_email_empty), error(R.id.login_email_input))

        signIn("grace@example.org", "")
        assertEquals(string(R.string.error_password_empty), error(R.id.login_password_input))

        signIn("grace@example.org", "compiler2")
        waitFor("no toast answered") { ShadowToast.getTextOfLatestToast() != null }
        // A wrong password gives the literal toast "Login error", not a string resource, and
        // leaves no one signed in.
        assertEquals("Login error", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.loginFragment, destination())
        assertNull(auth.currentUser)
    }

    @Test
    fun forgottenPasswordSendsAResetEmailToAKnownAddressOnly() {
        account("grace@example.org", "compiler1")
        openSignIn()
        // Each pair is an address and the toast expected for it: a known address gets
        // reset_email_sent and an unknown one error_sending_email.
        for ((email, answer) in listOf("grace@example.org" to R.string.reset_email_sent, "nobody@example.org" to R.string.error_sending_email)) {
            type(R.id.login_email_edit_text, email)
            click(R.id.login_forgot_password_tv)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // The reset dialog is prefilled with the address typed in the sign-in form.
            assertEquals(email, dialog.findViewById<EditText>(R.id.forgot_email_edit_text).text.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor("the reset mail's toast did not show") { ShadowToast.getTextOfLatestToast() == string(answer) }
            assertEquals(string(answer), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun unverifiedUserIsAskedToVerifyAndSignsInOnceVerified() {
        account("linus@example.org", "kernel123", verified = false)
        openSignIn()
        signIn("linus@example.org", "kernel123")
        // An unverified account is held on the login screen behind a prompt.
        waitFor("the verify prompt did not show") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(R.id.loginFragment, destination())

        dialog.findViewById<View>(R.id.resend_email).performClick()
        idleMain()
        assertEquals(string(R.string.email_sent), ShadowToast.getTextOfLatestToast())
        // Resending shows email_sent and closes the prompt.
        assertFalse(dialog.isShowing)

        // The fields are still filled from before, so pressing sign in again succeeds now that the
        // account is verified.
        click(R.id.login_sign_in_button)
        waitFor("the task list did not open") { destination() == R.id.tasksFragment }
        assertEquals(R.id.tasksFragment, destination())
        assertTrue(auth.currentUser!!.isEmailVerified)
    }

    /**
     * Play services would answer the sign-in intent on a device; here the test, as the host, hands its answer back:
     * a Google account whose ID token carries the e-mail address and name.
     */
    @Test
    fun googleSignInFromTheWelcomeScreen() {
        val server = BackendServer.start()
        welcome()
        click(R.id.main_google_sign_in_button)
        // The Google button started an activity for a result, and its intent is what the answer is
        // delivered against.
        val request = shadowOf(activity).nextStartedActivityForResult

        val claims = """{"email":"alan@example.org","name":"Alan Turing"}""".toByteArray()
        val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        // The token has three dot-separated parts, with the claims as the middle one, encoded
        // URL-safe with no padding or wrapping.
        val idToken = "e30." + Base64.encodeToString(claims, flags) + ".sig"
        // GoogleSignInAccount's factory for a signed-in account (id, ID token, e-mail, name, given and family name,
        // photo, expiry, obfuscated id, scopes), as play-services-auth 20.7 names it.
        val account = GoogleSignInAccount.zaa("1", idToken, "alan@example.org", "Alan Turing", null, null, null, 0L, "1", emptySet())
        // The account is handed back with RESULT_OK under the extra key "googleSignInAccount".
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        waitFor("the task list did not open") { destination() == R.id.tasksFragment }

        assertEquals(R.id.tasksFragment, destination())
        val user = auth.currentUser!!
        assertEquals("alan@example.org", user.email)
        // The backend's record for the new uid carries the e-mail from the token.
        assertEquals("alan@example.org", server.users[user.uid]?.email)
    }

    @Test
    fun signingOutElsewhereReturnsToTheWelcomeScreen() {
        // Created signed in, so the app opens straight on the task list.
        account("grace@example.org", "compiler1", signedIn = true)
        waitFor("the task list did not open") { destination() == R.id.tasksFragment }
        assertEquals(R.id.tasksFragment, destination())

        // Signing out outside the UI sends the app back to the welcome screen, with the sign-in
        // button visible.
        auth.signOut()
        welcome()
        assertEquals(R.id.mainFragment, destination())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.main_sign_in_button).visibility)
    }
}
