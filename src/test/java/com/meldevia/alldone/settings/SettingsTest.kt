package com.meldevia.alldone.settings

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.backend.BackendServer
import com.meldevia.alldone.calendar.CalendarScreenTest
import com.meldevia.alldone.closeApp
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.goOnline
import com.meldevia.alldone.idleMain
import com.meldevia.alldone.offMain
import com.meldevia.alldone.openApp
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import com.meldevia.alldone.waitFor
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val auth get() = FirebaseAuth.getInstance()
    private val preferences by lazy { UserPreferencesRepository(RuntimeEnvironment.getApplication()) }

    /** MainActivity, signed in. */
    private val controller by lazy {
        auth.createUserWithEmailAndPassword("grace@example.org", "compiler1")
        auth.currentUser!!.run { sendEmailVerification(); reload() }
        NetworkManager.token = auth.currentUser!!.getIdToken(false).result.token!!
        openApp()
    }

    private val activity get() = controller.get()

    private val server by lazy { BackendServer.start() }

    /** The device is online: the active network reaches the internet (the backend replacement). */
    @Before
    fun online() {
        server
        goOnline()
    }

    @After
    fun endProcess() {
        closeApp()
        MakePurchaseViewModel.isPurchased = false
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    private fun navController() = Navigation.findNavController(activity, R.id.nav_host_fragment)

    private fun destination() = navController().currentDestination?.id

    /** Signed in, from the task list's side menu to the settings, whose rows are listed. */
    private fun openSettings(): RecyclerView {
        waitFor("the task list did not open") { destination() == R.id.tasksFragment }
        activity.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.side_menu_settings, 0)
        waitFor("the settings rows are not listed") { activity.findViewById<RecyclerView>(R.id.settings_recyclerview)?.adapter?.itemCount == 15 }
        return activity.findViewById(R.id.settings_recyclerview)
    }

    /** The row's view, scrolled into sight. */
    private fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** A tap, a moment after the last one (the rows ignore taps that follow each other quickly). */
    private fun tap(view: View) {
        idleMain(Duration.ofSeconds(2))
        view.performClick()
        idleMain()
    }

    @Test
    fun logOutAsksFirstThenSignsOutToTheWelcomeScreen() {
        val list = openSettings()
        tap(row(list, 14).findViewById(R.id.settings_button))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the welcome screen did not open") { destination() == R.id.mainFragment }

        assertEquals(R.id.mainFragment, destination())
        assertNull(auth.currentUser)
    }

    @Test
    fun yellowAndGreenThemesStayLockedUntilPremiumIsBought() {
        var list = openSettings()
        tap(row(list, 5).findViewById(R.id.settings_switch3))
        assertEquals(R.id.premiumDialog, destination())
        assertFalse(offMain { preferences.isGreenMode.first() })

        navController().popBackStack()
        MakePurchaseViewModel.isPurchased = true
        navController().popBackStack()
        list = openSettings()
        assertEquals(View.GONE, row(list, 5).findViewById<View>(R.id.color_lock).visibility)
        tap(row(list, 5).findViewById(R.id.settings_switch3))
        waitFor("the green theme was not stored") { offMain { preferences.isGreenMode.first() } }
        assertTrue(offMain { preferences.isGreenMode.first() })
    }

    @Test
    fun darkModeSwitchStoresAndAppliesNightMode() {
        val list = openSettings()
        row(list, 4).findViewById<SwitchMaterial>(R.id.settings_switch).isChecked = true
        waitFor("night mode was not stored") { offMain { preferences.isDarkMode.first() } == AppCompatDelegate.MODE_NIGHT_YES }

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, offMain { preferences.isDarkMode.first() })
        waitFor("night mode was not applied") { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES }
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun dateAndTimeRowSetsTheTwelveHourClock() {
        val list = openSettings()
        tap(row(list, 6).findViewById(R.id.settings_button))
        assertEquals(R.id.datetimeSettingsFragment, destination())
        activity.findViewById<SwitchMaterial>(R.id.datetime_am_pm_switch).performClick()
        waitFor("the twelve-hour clock was not stored") { offMain { preferences.isAmPm().first() } }

        assertTrue(offMain { preferences.isAmPm().first() })
    }

    private fun openRow(position: Int, destination: Int, view: Int = R.id.settings_button) {
        tap(row(openSettings(), position).findViewById(view))
        assertEquals(destination, destination())
    }

    @Test
    fun rowsLeadWhereTheirDirectionsNameThem() {
        // unpaid: the premium row and the locked integrations row both open the offer
        for ((position, target) in listOf(1 to R.id.premiumDialog, 8 to R.id.premiumDialog,
                2 to R.id.editProfileFragment, 13 to R.id.aboutFragment)) {
            openRow(position, target, if (position == 1) R.id.settings_premium else R.id.settings_button)
            navController().popBackStack(R.id.tasksFragment, false)
        }
    }

    @Test
    fun languageRowSetsTheAppLocale() {
        openRow(10, R.id.languageFragment)
        tap(row(activity.findViewById(R.id.language_list), 1))
        idleMain(Duration.ofSeconds(1))

        assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun feedbackIsPostedToTheWebhookWithItsSubjectAndSender() {
        openRow(11, R.id.feedbackFragment)
        activity.findViewById<TextView>(R.id.help_feedback_feedback).text = "The list is empty"
        tap(activity.findViewById(R.id.help_feedback_continue))
        waitFor("the feedback screen did not close") { destination() == R.id.settingsFragment }

        assertEquals(R.id.settingsFragment, destination())
        assertTrue(server.feedback.last().get("text").asString.startsWith("Report a problem: The list is empty. User: grace@example.org, "))
    }

    @Test
    fun deletingTheAccountAsksAReasonThenThePhrase() {
        openRow(2, R.id.editProfileFragment)
        val uid = auth.currentUser!!.uid
        val account = server.users.getOrPut(uid) { BackendServer.User(uid) }
        tap(activity.findViewById(R.id.profile_group_delete))
        activity.findViewById<View>(R.id.delete_account_radio_useful).performClick()
        val posted = server.feedback.size
        tap(activity.findViewById(R.id.delete_account_continue))
        assertEquals(R.id.deleteAccountFragment, destination())
        waitFor("the reason was not posted") { server.feedback.size > posted }
        assertEquals("Deleted account: grace@example.org Reason: not useful for me", server.feedback.last().get("text").asString.substringBeforeLast(","))

        val confirm = activity.findViewById<TextView>(R.id.delete_account_confirm_edit)
        confirm.text = "delete"
        tap(activity.findViewById(R.id.delete_account_button))
        assertEquals(activity.getString(R.string.incorrect_input), activity.findViewById<TextInputLayout>(R.id.delete_account_confirm).error)
        assertTrue(server.users[uid] === account)
        assertEquals(R.id.deleteAccountFragment, destination())

        confirm.text = " Delete everything "
        tap(activity.findViewById(R.id.delete_account_button))
        waitFor("the app did not close") { activity.isFinishing }
        assertTrue(activity.isFinishing)
        assertNull(auth.currentUser)
        // deactivated on the backend (a later call of the closing app may file a fresh record)
        assertFalse(server.users[uid] === account)
    }

    @Test
    fun integrationsImportTheDeviceCalendarsEvents() {
        MakePurchaseViewModel.isPurchased = true
        Robolectric.setupContentProvider(CalendarScreenTest.DeviceCalendar::class.java, CalendarContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR)
        openRow(8, R.id.integrationFragment)
        tap(activity.findViewById(R.id.integration_google_frame))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val repository = TaskRepository(DatabaseManager.provideTaskDao())
        waitFor("the calendar event was not imported") { offMain { repository.getTask(42).first() } != null }

        val task = offMain { repository.getTask(42).first() }!!
        assertEquals("Standup", task.title)
        assertEquals(auth.currentUser!!.uid, task.userId)
    }

    @Test
    fun googleTasksRowSignsInWithGoogle() {
        MakePurchaseViewModel.isPurchased = true
        openRow(8, R.id.integrationFragment)
        tap(activity.findViewById(R.id.integration_gtasks_frame))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", request.intent.component?.className)

        // the device's answer: a signed-in Google account (play-services-auth's factory, as in SignInTest)
        val account = GoogleSignInAccount.zaa("1", null, "grace@example.org", "Grace", null, null, null, 0L, "1", emptySet())
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        idleMain()
        assertEquals(R.id.integrationFragment, destination())
    }
}
