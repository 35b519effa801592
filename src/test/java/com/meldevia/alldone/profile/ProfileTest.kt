package com.meldevia.alldone.profile

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.work.impl.WorkManagerImpl
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.PieData
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.backend.BackendServer
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.SyncRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.repository.UserRepository
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import java.io.File
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** A signed-in, verified user on the backend replacement opens the profile from the bottom bar. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private lateinit var server: BackendServer
    private lateinit var uid: String
    private lateinit var email: String
    private val context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = UserPreferencesRepository(context)

    @Before
    fun signIn(): Unit = runBlocking {
        server = BackendServer.start()
        MakePurchaseViewModel.isPurchased = false
        email = "ada${System.nanoTime()}@example.org"
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, "secret12")
        auth.currentUser!!.sendEmailVerification()
        auth.currentUser!!.reload()
        uid = auth.currentUser!!.uid
        NetworkManager.setToken(auth.currentUser!!.getIdToken(false).result.token!!)
        UserRepository(NetworkManager.allDoneApi).completeSignUp(email, "secret12", "Ada", uid).first()
        Unit
    }

    @After
    fun stopWorkManager() {
        WorkManagerImpl.setDelegate(null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun awaitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(20)
        }
    }

    private fun openProfile(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.findViewById<BottomNavigationView>(R.id.bottom_app_bar).selectedItemId = R.id.bottom_profile
        idle()
        assertEquals(R.id.profileFragment,
            Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id)
        return activity
    }

    private fun task(title: String, status: TaskStatus?) = Task(
        taskId = null, userId = uid, title = title, task = "", startDate = null, lastUpdated = Date(),
        groups = "personal", repeat = null, status = status, priority = null, bgColor = null, latitude = null,
        longitude = null, distance = null, imageUrl = null, voiceUrl = null, duration = null, collaboratorId = null
    )

    @Test
    fun profileShowsTheTaskChartsAndTheBadgesFromTheServer() = runBlocking {
        val tasks = TaskRepository(DatabaseManager.provideTaskDao())
        tasks.insertOrReplace(task("Buy milk", TaskStatus.TODO))
        tasks.insertOrReplace(task("Call Bob", TaskStatus.DONE))
        tasks.insertOrReplace(task("Pay rent", TaskStatus.DONE))
        val sync = SyncRepository(NetworkManager.allDoneApi)
        repeat(13) { sync.addUserPoints(uid, 5, "tick") }

        val activity = openProfile()
        val list = activity.findViewById<RecyclerView>(R.id.profile_list)
        awaitUntil { runBlocking { prefs.userCompletedTasks.first() } == 13 && list.adapter?.itemCount == 4 }
        idle()

        val pie = activity.findViewById<PieChart>(R.id.pie_chart).data as PieData
        assertEquals(mapOf("To do" to 1f, "Done" to 2f),
            pie.getDataSetByIndex(0).values.associate { it.label to it.value })
        // the three tasks were all updated today, within the week the chart opens on
        val bars = (activity.findViewById<BarChart>(R.id.chart).data as BarData).getDataSetByIndex(0).values
        assertEquals(listOf(7, 3), listOf(bars.size, bars.sumOf { it.y.toInt() }))
        // 13 completed tasks reach the moon badge's level 2
        val levels = (0 until 4).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.achievement_level).text.toString()
        }
        assertEquals(listOf("2", "1", "1", "1"), levels)
    }

    @Test
    fun badgeEarnedSinceTheLastVisitIsShownAndATappedBadgeOpensItsLevels() = runBlocking {
        prefs.setUserBadgesCounts("1t,1v,1f,1i")
        prefs.setUserCompletedTasks(34)

        val activity = openProfile()
        val list = activity.findViewById<RecyclerView>(R.id.profile_list)
        awaitUntil { list.adapter?.itemCount == 4 }
        idle()
        val earned = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(earned.isShowing)
        assertTrue(earned.findViewById<View>(R.id.badge_icon) != null)
        assertEquals("3t,1v,1f,1i", prefs.userBadgesCounts.first())
        earned.dismiss()

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        val levels = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Complete 89 tasks (34/89)",
            levels.findViewById<TextView>(R.id.badge_description).text.toString())
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE),
            listOf(2, 3, 4).map { levels.findViewById<View>(lockId(it)).visibility })
    }

    private fun lockId(level: Int) = when (level) {
        2 -> R.id.achievement_lock_2
        3 -> R.id.achievement_lock_3
        else -> R.id.achievement_lock_4
    }

    @Test
    fun upgradeOpensTheOfferForAnUnpaidUser() {
        val activity = openProfile()
        activity.findViewById<View>(R.id.upgrade_button).performClick()
        idle()
        assertEquals(R.id.premiumDialog,
            Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id)
    }

    @Test
    fun avatarOnTheServerIsDownloadedAndDeletedFromTheSheet() = runBlocking {
        val image = File(context.cacheDir, "upload.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, -1, 0)) }
        SyncRepository(NetworkManager.allDoneApi).uploadProfilePic(uid, "avatar.jpg", image.path)
        val avatar = File(context.filesDir, "avatar.jpg")

        val activity = openProfile()
        awaitUntil { avatar.exists() }
        assertArrayEquals(image.readBytes(), avatar.readBytes())

        activity.findViewById<View>(R.id.profile_image).performClick()
        idle()
        val sheet = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
            .fragments.last().requireView()
        sheet.findViewById<View>(R.id.profile_settings_delete).performClick()
        awaitUntil { server.users[uid]?.avatar == null }
        idle()
        assertTrue(!avatar.exists())
        assertEquals(null, server.users[uid]?.avatar)
    }
}
