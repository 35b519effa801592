/*
 * Runs the profile screen end to end under Robolectric, against the in-process BackendServer that
 * signInNewUser returns and the FirebaseAuth account that sign-in created. signIn registers the
 * user on the backend through UserRepository, hands the ID token to NetworkManager and stores the
 * e-mail and password the app keeps. openProfile then opens a fresh app and reaches the profile
 * through the bottom bar. Assertions read both the backend's users map and the auth account, so a
 * change counts only once it reaches both. Each click and dialog save is followed by idleMain, so
 * posted work runs before the next step.
 */
package com.meldevia.alldone.profile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.backend.BackendServer
import com.meldevia.alldone.closeApp
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.idleMain
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.offMain
import com.meldevia.alldone.openApp
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.SyncRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.repository.UserRepository
import com.meldevia.alldone.signInNewUser
import com.meldevia.alldone.ui.gamification.PointsManager
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import com.meldevia.alldone.waitFor
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar

/** A signed-in, verified user on the backend replacement opens the profile from the bottom bar. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private lateinit var server: BackendServer
    private lateinit var uid: String
    private lateinit var email: String
    /**
     * Nullable, so reading activity before openProfile sets the controller fails with a
     * NullPointerException.
     */
    private var controller: ActivityController<MainActivity>? = null
    private val activity get() = controller!!.get()
    private val context get() = RuntimeEnvironment.getApplication()
    private val auth get() = FirebaseAuth.getInstance()
    /**
     * The avatar copy kept in the app's files directory; the avatar test compares its bytes with
     * the backend's copy.
     */
    private val avatar get() = File(context.filesDir, "avatar.jpg")

    @Before
    fun signIn() {
        server = signInNewUser("ada")
        MakePurchaseViewModel.isPurchased = false
        email = auth.currentUser!!.email!!
        uid = auth.currentUser!!.uid
        // getIdToken(false).result is read at once, so that task must already be complete; the
        // token is set before the backend calls below.
        NetworkManager.setToken(auth.currentUser!!.getIdToken(false).result.token!!)
        offMain {
            // Waits for completeSignUp's first emission, so the backend record exists before any
            // profile opens.
            UserRepository(NetworkManager.allDoneApi).completeSignUp(email, "secret12", "Ada", uid).first()
            // What the e-mail sign-in keeps for later re-authentication.
            UserPreferencesRepository(context).setUserEmail(email)
            // The wrong-password test later checks that this stored value is still secret12.
            UserPreferencesRepository(context).setUserTemp("secret12")
        }
    }

    @After
    fun close() {
        closeApp()
    }

    private fun nav(): NavController =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun click(id: Int) {
        view<View>(id).performClick()
        idleMain()
    }

    /** Opens the app on the task list and, once ready() holds, the profile from the bottom bar. */
    private fun openProfile(ready: () -> Boolean = { true }) {
        // an app left open would go on handing its task list on to the next profile
        closeApp()
        controller = openApp()
        // The task list must be current and ready() must hold before the tab switches; the profile
        // counts as open only once its chart view exists, which the chart test reads.
        waitFor("the task list did not open ready") { nav().currentDestination?.id == R.id.tasksFragment && ready() }
        view<BottomNavigationView>(R.id.bottom_app_bar).selectedItemId = R.id.bottom_profile
        waitFor("the profile did not open") { nav().currentDestination?.id == R.id.profileFragment && activity.findViewById<View>(R.id.chart) != null }
    }

    private fun openEditProfile() {
        openProfile()
        nav().navigate(R.id.editProfileFragment)
        idleMain()
    }

    /**
     * The nav host's last child fragment is the one just opened on top, here the avatar sheet.
     */
    private fun sheet(): View = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .childFragmentManager.fragments.last().requireView()

    /**
     * The latest shown dialog must be an android.app.AlertDialog, or the cast throws.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Types each text into its field of the latest dialog and saves. */
    private fun fillDialog(vararg fields: Pair<Int, String>) {
        // The dialog is looked up again for each field, so all the ids must belong to the one
        // latest dialog; the positive button then saves them.
        fields.forEach { (id, text) -> dialog().findViewById<EditText>(id).setText(text) }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
    }

    @Test
    fun upgradeOpensTheOfferForAnUnpaidUser() {
        openProfile()
        click(R.id.upgrade_button)
        assertEquals(R.id.premiumDialog, nav().currentDestination?.id)
    }

    @Test
    fun chartsShowTheTaskStatusCountsAndEachDaysTasksOfAWeekNeverAFutureOne() {
        val today = Calendar.getInstance()
        // Clones today, so each date keeps today's minutes and seconds, then sets the hour and
        // steps back daysBack days.
        fun at(hour: Int, daysBack: Int = 0) = (today.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour); add(Calendar.DATE, -daysBack)
        }.time
        offMain {
            listOf(TaskStatus.TODO to at(9), TaskStatus.TODO to at(10), TaskStatus.DONE to at(11),
                TaskStatus.IN_PROGRESS to at(12, 7)).forEach { (status, updated) ->
                TaskRepository(DatabaseManager.provideTaskDao()).insertOrReplace(Task(userId = uid, title = "t",
                    task = null, startDate = null, lastUpdated = updated, groups = null, repeat = null, status = status,
                    priority = null, bgColor = null, latitude = null, longitude = null, distance = null,
                    imageUrl = null, voiceUrl = null, duration = null, collaboratorId = null))
            }
        }
        // The task list hands its status counts and task dates on to the profile.
        val prefs = UserPreferencesRepository(context)
        // The profile opens only after the preferences hold all four dates and one done task.
        openProfile { offMain { prefs.listOfTaskDates.first()?.size == 4 && prefs.userStatusDoneCount.first() == 1 } }
        // Index of today's bar from the start of the week: with Monday first (2), a Wednesday (4)
        // gives (4 - 2 + 7) % 7 = 2 and a Sunday (1) gives 6.
        val day = (today[Calendar.DAY_OF_WEEK] - today.firstDayOfWeek + 7) % 7
        fun bars() = view<BarChart>(R.id.chart).data.getDataSetByIndex(0).values.map { it.y.toInt() }
        // Seven bars, all zero except today's.
        fun week(count: Int) = List(7) { if (it == day) count else 0 }
        waitFor("the week's bars do not show today's tasks") { bars() == week(3) }
        assertEquals(listOf(R.string.group_todo to 2f, R.string.group_in_progress to 1f, R.string.group_done to 1f)
            .map { context.getString(it.first) to it.second },
            view<PieChart>(R.id.pie_chart).data.getDataSetByIndex(0).values.map { it.label to it.value })

        // One week back, the task from seven days ago falls on the same weekday index, so only
        // that bar shows 1.
        click(R.id.chart_go_left)
        assertEquals(week(1), bars())
        click(R.id.chart_go_right)
        assertEquals(week(3), bars())
        // Back on the current week the right arrow is hidden, so no later week can be opened.
        assertEquals(View.GONE, view<View>(R.id.chart_go_right).visibility)
    }

    @Test
    fun aLevelRisenOnTheServerShowsItsBadgeAndABadgeOpensItsAchievements() {
        // Thirteen tick point entries on the server, which the profile shows as ticks badge level
        // 2.
        offMain { repeat(13) { SyncRepository(NetworkManager.allDoneApi).addUserPoints(uid, 5, "tick") } }
        openProfile()
        val list = view<RecyclerView>(R.id.profile_list)
        waitFor("the ticks badge is not at level 2") { list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.achievement_level)?.text == "2" }
        // Reaching the level shows a dialog with that level's badge icon, and exactly one shown
        // dialog has one.
        val badge = ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<View>(R.id.badge_icon) }.single()
        // createdFromResId is the drawable resource the ImageView was given, compared here with
        // PointsManager's badge for level 2.
        assertEquals(PointsManager.getTicksBadgeByLevel(2),
            shadowOf((badge as ImageView).drawable).createdFromResId)

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleMain()
        // The description is the badge text for target 34, followed by a progress of 13 out of 34.
        assertEquals(context.getString(R.string.badge_moon_txt, 34) + " (13/34)",
            dialog().findViewById<TextView>(R.id.badge_description).text.toString())
    }

    @Test
    fun editProfileChangesTheNameEmailAndPasswordOnTheBackendAndTheAccount() {
        openEditProfile()
        click(R.id.profile_group_name)
        fillDialog(R.id.change_name_edit_text to "Ada L")
        waitFor("the new name did not reach the backend and the account") { server.users[uid]?.displayName == "Ada L" && auth.currentUser?.displayName == "Ada L" }

        click(R.id.profile_group_email)
        // Changing the address also needs the current password.
        fillDialog(R.id.change_email_edit_text to "new$email", R.id.change_current_edit_text to "secret12")
        waitFor("the new address did not reach the backend and the account") { server.users[uid]?.email == "new$email" && auth.currentUser?.email == "new$email" }

        click(R.id.profile_group_password)
        fillDialog(R.id.change_current_edit_text to "secret12", R.id.change_new_edit_text to "secret34",
            R.id.change_repeat_edit_text to "secret34")
        auth.signOut()
        // A fresh sign-in with the new address and password proves the account took both;
        // isSuccessful is read at once, so the returned task must already be finished.
        assertTrue(auth.signInWithEmailAndPassword("new$email", "secret34").isSuccessful)
    }

    @Test
    fun aWrongCurrentPasswordLeavesTheAccountsAddressAndPasswordAsTheyWere() {
        openEditProfile()
        click(R.id.profile_group_email)
        fillDialog(R.id.change_email_edit_text to "new$email", R.id.change_current_edit_text to "wrong999")
        waitFor("the old address was not shown again") {
            // The backend record takes the new address while the screen shows the old one again;
            // the next line checks that the account kept the old one.
            server.users[uid]?.email == "new$email" && view<TextView>(R.id.profile_group_email_text).text.toString() == email
        }
        assertEquals(email, auth.currentUser!!.email)

        click(R.id.profile_group_password)
        fillDialog(R.id.change_current_edit_text to "wrong999", R.id.change_new_edit_text to "secret34",
            R.id.change_repeat_edit_text to "secret34")
        // A refused password change shows error_update_password, and the stored password is still
        // secret12 afterwards.
        waitFor("the refused change was not reported") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.error_update_password) }
        assertEquals("secret12", offMain { UserPreferencesRepository(context).userTemp.first() })
    }

    @Test
    fun aChangeDialogStaysOpenWithAnErrorUntilItsFieldsAgree() {
        openEditProfile()
        click(R.id.profile_group_password)
        fillDialog(R.id.change_current_edit_text to "secret12", R.id.change_new_edit_text to "secret34",
            R.id.change_repeat_edit_text to "secret43")
        // New and repeat fields that differ keep the dialog open after the positive button, with
        // the error set on the repeat field's TextInputLayout.
        assertTrue(dialog().isShowing)
        assertEquals(context.getString(R.string.no_match_passwords),
            dialog().findViewById<TextInputLayout>(R.id.change_repeat_input).error)
    }

    @Test
    fun aPickedAvatarIsUploadedShownDownloadedWhereNoneIsKeptAndDeleted() {
        // Granting READ_MEDIA_IMAGES and serving a 40x30 PNG at the picked URI lets the upload
        // read a real image through the content resolver.
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val picked = Uri.parse("content://gallery/images/7")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(context.contentResolver).registerInputStream(picked, png.toByteArray().inputStream())
        openProfile()
        click(R.id.profile_image)
        assertEquals(R.id.profileChangeDialog, nav().currentDestination?.id)
        sheet().findViewById<View>(R.id.profile_settings_upload).performClick()
        idleMain()
        // The upload starts an ACTION_PICK activity for result; receiveResult answers it with
        // RESULT_OK and the picked URI.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitFor("the picked avatar was not uploaded") { server.users[uid]?.avatar != null && nav().currentDestination?.id == R.id.profileFragment }
        // The bytes stored on the backend equal those in the local avatar file.
        assertArrayEquals(avatar.readBytes(), server.users[uid]!!.avatar)
        fun shown() = view<ImageView>(R.id.profile_image).drawable is BitmapDrawable
        assertTrue(shown())

        val uploaded = avatar.readBytes()
        // With the local file removed, reopening the profile has to fetch the avatar from the
        // backend and write the same bytes back.
        avatar.delete()
        openProfile()
        waitFor("the avatar was not downloaded and shown") { avatar.exists() && shown() }
        assertArrayEquals(uploaded, avatar.readBytes())

        click(R.id.profile_image)
        // Deleting clears the backend copy, the local file and the shown bitmap.
        sheet().findViewById<View>(R.id.profile_settings_delete).performClick()
        waitFor("the avatar was not deleted on the backend") { server.users[uid]?.avatar == null }
        assertFalse(avatar.exists() || shown())
    }
}
