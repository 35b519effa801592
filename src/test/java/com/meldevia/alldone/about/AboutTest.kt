/*
 * Checks, under Robolectric, the About screen, the follow us dialog and the invite dialog as a
 * signed-in user reaches them. Each test signs in a fresh account in @Before, then opens
 * MainActivity on first use of the activity property, and closeApp ends everything in @After. The
 * screens are reached through the nav controller or a side menu action. Each result is read from a
 * shadow: a WebView's last loaded URL, the latest dialog, the clipboard, or the next started
 * intent.
 */
package com.meldevia.alldone.about

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.closeApp
import com.meldevia.alldone.idleMain
import com.meldevia.alldone.openApp
import com.meldevia.alldone.signInNewUser
import com.meldevia.alldone.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** About, its pages, follow us and invite a friend, as a signed-in, verified user reaches them (App → MainActivity). */
@RunWith(RobolectricTestRunner::class)
class AboutTest {

    /**
     * Read from FirebaseAuth on every access, so it always gives the account signed in by
     * signInNewUser.
     */
    private val auth get() = FirebaseAuth.getInstance()

    private val activity by lazy { openApp().get() }

    @Before
    fun signIn() {
        // The address carries System.nanoTime, so every test gets its own new, verified account.
        signInNewUser("about")
    }

    @After
    fun stop() {
        // Ends the opened activities, waits for queued work and lets pending preference edits
        // finish, so nothing spills into the next test.
        closeApp()
    }

    private fun navController() = Navigation.findNavController(activity, R.id.nav_host_fragment)
    /**
     * Null until the nav graph has a destination; the waits below compare it with an id and keep
     * going until it matches.
     */
    private fun destination() = navController().currentDestination?.id

    /** Taps a settings row (12 follow us, 13 about), scrolled into sight. */
    private fun tapSettingsRow(position: Int) {
        // Settings is navigated to only once the app shows the task list.
        waitFor("the task list did not open") { destination() == R.id.tasksFragment }
        navController().navigate(R.id.settingsFragment)
        // The rows are checked as 15 so that positions 12 and 13 exist.
        waitFor("the settings rows are not listed") { activity.findViewById<RecyclerView>(R.id.settings_recyclerview)?.adapter?.itemCount == 15 }
        val list = activity.findViewById<RecyclerView>(R.id.settings_recyclerview)
        list.scrollToPosition(position)
        // The list has no window size under Robolectric: measuring it at exactly 1080 by 1920 and
        // laying it out binds the rows around the scrolled position. Without this,
        // findViewHolderForAdapterPosition gives null and the !! fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.settings_button).performClick()
        // Runs what the click posted, such as the navigation or the dialog.
        idleMain()
    }

    @Test
    fun aboutShowsTheVersionAndItsCardsOpenTheirPagesAndTheLicences() {
        tapSettingsRow(13)
        waitFor("About did not open") { destination() == R.id.aboutFragment }
        assertEquals("1.0", activity.findViewById<TextView>(R.id.version_number_text_view).text.toString())

        // Each card is paired with the string resource of the page it must load. After each check
        // the back stack is popped, so the next card is clicked on About again.
        for ((card, url) in listOf(R.id.github_card to R.string.terms_url, R.id.privacy_policy_card to R.string.privacy_url,
            R.id.guide_card to R.string.guide_url)) {
            activity.findViewById<View>(card).performClick()
            waitFor("the card's page did not open") { destination() == R.id.webviewFragment }
            assertEquals(activity.getString(url), shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
            navController().popBackStack()
            waitFor("About did not come back") { destination() == R.id.aboutFragment }
        }

        activity.findViewById<View>(R.id.open_source_licenses_card).performClick()
        idleMain()
        // The licences dialog is the latest one shown. Its message text is also the assertion's
        // message, so a failure prints it.
        val licences = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(licences, licences.contains("Apache License"))
    }

    @Test
    fun followUsButtonsOpenTheirPages() {
        tapSettingsRow(12)
        val dialog = ShadowDialog.getLatestDialog()
        for ((button, url) in listOf(R.id.follow_us_facebook to R.string.follow_us_facebook_url,
            R.id.follow_us_instagram to R.string.follow_us_instagram_url, R.id.follow_us_twitter to R.string.follow_us_twitter_url)) {
            dialog.findViewById<View>(button).performClick()
            // nextStartedActivity takes the intent off the shadow's queue, so each round reads the
            // one its own button started.
            val page = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, page.action)
            assertEquals(activity.getString(url), page.dataString)
        }
    }

    @Test
    fun inviteFriendShowsTheUsersLinkThenCopiesAndSharesIt() {
        waitFor("the task list did not open") { destination() == R.id.tasksFragment }
        // Runs the side menu's invite item as if it were chosen, without opening the drawer.
        activity.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.side_menu_invite, 0)
        waitFor("the invite dialog did not show") { ShadowDialog.getLatestDialog()?.findViewById<EditText>(R.id.invite_edit_text) != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val link = dialog.findViewById<EditText>(R.id.invite_edit_text).text.toString()
        // The shown link has a "link" query parameter whose value is itself a URL, and that URL's
        // "invite" parameter must be the signed-in user's uid.
        assertEquals(auth.currentUser!!.uid, Uri.parse(Uri.parse(link).getQueryParameter("link")).getQueryParameter("invite"))

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent in EXTRA_INTENT, and that intent's EXTRA_TEXT must be
        // the same link.
        assertEquals(link, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }
}
