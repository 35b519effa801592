/*
 * Drives the focus screen of MainActivity as a signed-in user: open the app, pick the bottom bar's
 * focus item, then press buttons, menu items and dialogs. Meanwhile Robolectric's main looper is
 * advanced in virtual seconds. Timer state is read from the TimerModel singleton and the
 * CircularTimerView text, and saved choices from UserPreferencesRepository. Tasks come from
 * TaskRepository, and started services and dialogs from Robolectric's shadows. Before each test
 * the backend is started, the purchase flag cleared, focus preferences reset and a new account
 * created. Afterwards the timer is stopped, the app closed and the user signed out.
 */
package com.meldevia.alldone.focus

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import android.widget.NumberPicker
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationBarView
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.closeApp
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.offMain
import com.meldevia.alldone.openApp
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.service.ARGS_SOUND_EXTRA
import com.meldevia.alldone.service.ExoPlayerService
import com.meldevia.alldone.ui.focus.CircularTimerView
import com.meldevia.alldone.backend.BackendServer
import com.meldevia.alldone.ui.focus.FocusFragment
import com.meldevia.alldone.ui.focus.TimerModel
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import com.meldevia.alldone.waitFor
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Each job of the focus screen, reached as a signed-in user does: bottom bar → focus. */
@RunWith(RobolectricTestRunner::class)
class FocusTest {

    private lateinit var activity: MainActivity
    /**
     * This is the nav host's primary child fragment, so it is valid only after openFocus.
     */
    private lateinit var fragment: FocusFragment
    private val prefs by lazy { UserPreferencesRepository(RuntimeEnvironment.getApplication()) }

    /**
     * Advances the main looper by virtual time. With 0 it only runs tasks already due.
     */
    private fun idle(seconds: Long = 0) =
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Before
    fun signIn() {
        BackendServer.start()
        // The purchase flag is shared, so it is reset here and the premium gate applies unless a
        // test sets the flag.
        MakePurchaseViewModel.isPurchased = false
        // Preferences outlive a test in this JVM: each test starts from the defaults the screen reads.
        offMain {
            prefs.setPomodoroSettings("25,5,15,4")
            prefs.setSoundEnabled("none")
            prefs.setCurrentFocusItemId(-1)
        }
        // nanoTime makes each address unique, so the account never clashes with one made by an
        // earlier test in this JVM.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("focus${System.nanoTime()}@example.org", "secret12")
    }

    @After
    fun stop() {
        // TimerModel is a singleton, so stopping it keeps one test's countdown from running into
        // the next.
        TimerModel.stop()
        closeApp()
        FirebaseAuth.getInstance().signOut()
    }

    private fun openFocus() {
        activity = openApp().get()
        // idle() lets the first destination settle before the bottom bar is switched, and idle(1)
        // gives the move to focus time to finish.
        idle()
        activity.findViewById<NavigationBarView>(R.id.bottom_app_bar).selectedItemId = R.id.bottom_focus
        idle(1)
        fragment = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as FocusFragment
    }

    private fun view(id: Int): View = fragment.requireView().findViewById(id)
    private fun menu(id: Int) = (view(R.id.focus_toolbar) as MaterialToolbar).menu.performIdentifierAction(id, 0)
    /** The sound of the player service started last since the previous call, null if none was started. */
    private fun lastSoundStarted() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
        .lastOrNull { it.component?.className == ExoPlayerService::class.java.name }?.getStringExtra(ARGS_SOUND_EXTRA)
    private fun timerText() = (view(R.id.focus_progress) as CircularTimerView).getText()

    @Test
    fun startPauseResumeAndStopCountDown() {
        openFocus()
        // 25:00 comes from the first value of the default "25,5,15,4".
        assertEquals("25:00", timerText())

        view(R.id.focus_start_button).performClick()
        // Three virtual seconds take 25:00 to 24:57, and the task sheet stays hidden while the
        // timer counts.
        idle(3)
        assertTrue(TimerModel.isRunning)
        assertEquals("24:57", timerText())
        assertEquals(View.GONE, view(R.id.focus_task_bottom_sheet).visibility)
        // the timer's notification worker runs on the app's own WorkManager while the timer counts
        waitFor("the focus timer's worker is not running") {
            // The worker is found by the unique name FOCUS_0. The future's blocking get runs
            // through offMain, and exactly one entry must be RUNNING.
            offMain { WorkManager.getInstance(activity).getWorkInfosForUniqueWork("FOCUS_0").get() }.single().state == WorkInfo.State.RUNNING
        }

        view(R.id.focus_start_button).performClick()
        // Pressing start again pauses. The remaining time is 1497 s, which is 1500 s minus the 3 s
        // run, within 0.1 s.
        val paused = TimerModel.getRemainingMilliseconds()
        idle(5)
        assertFalse(TimerModel.isRunning)
        assertEquals(1497.0, paused / 1000.0, 0.1)
        // Five paused seconds leave the remaining time unchanged.
        assertEquals(paused, TimerModel.getRemainingMilliseconds())

        view(R.id.focus_start_button).performClick()
        idle(2)
        assertTrue(TimerModel.isRunning)
        // After resuming, two virtual seconds take exactly 2000 ms off.
        assertEquals(paused - 2000, TimerModel.getRemainingMilliseconds())

        view(R.id.focus_stop_button).performClick()
        idle()
        assertFalse(TimerModel.isRunning)
        // Stop resets the display to the full section and shows the task sheet again.
        assertEquals("25:00", timerText())
        assertEquals(View.VISIBLE, view(R.id.focus_task_bottom_sheet).visibility)
    }

    @Test
    fun nextGoesFromFocusToBreakAndBack() {
        openFocus()
        // Next changes section without starting the timer: the 25-minute focus goes to the
        // 5-minute break and back.
        view(R.id.focus_next_button).performClick()
        idle()
        assertEquals("05:00", timerText())
        view(R.id.focus_next_button).performClick()
        idle()
        assertEquals("25:00", timerText())
    }

    @Test
    fun aFinishedFocusSectionCountsACycleAndTheNextStartBeginsTheBreak() {
        // "5,3,15,4" gives a 5-minute focus and a 3-minute break. The cycle count from before the
        // run is kept to compare against.
        val cycles = offMain { prefs.setPomodoroSettings("5,3,15,4"); prefs.userFocusCycles.first() }
        openFocus()
        view(R.id.focus_start_button).performClick()
        // Five minutes plus one second runs the focus section past zero.
        idle(5 * 60 + 1)
        waitFor("no focus cycle counted") { offMain { prefs.userFocusCycles.first() } == cycles + 1 }
        assertFalse(TimerModel.isRunning)
        // The timer stops by itself and loads the 3-minute break, which waits for start.
        assertEquals("03:00", timerText())
        assertEquals(View.VISIBLE, view(R.id.focus_task_bottom_sheet).visibility)

        view(R.id.focus_start_button).performClick()
        idle(3)
        assertTrue(TimerModel.isRunning)
        assertEquals("02:57", timerText())
        // Running the break counts no further cycle.
        assertEquals(cycles + 1, offMain { prefs.userFocusCycles.first() })
    }

    @Test
    fun timerSettingsAreBehindThePremiumGate() {
        openFocus()
        // Without a purchase, the settings item navigates to the premium dialog instead of opening
        // the settings.
        menu(R.id.menu_focus_settings)
        idle()
        assertEquals(R.id.premiumDialog,
            Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id)
    }

    @Test
    fun aBuyerSavesNewTimerSettings() {
        MakePurchaseViewModel.isPurchased = true
        openFocus()
        menu(R.id.menu_focus_settings)
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<View>(R.id.focus_settings_time_card).performClick()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.focus_expand_time_layout).visibility)
        val picker = dialog.findViewById<NumberPicker>(R.id.focus_expand_time_picker)
        // The listener is called directly with old value 25 and new value 50, as a scroll would.
        // Confirming then saves "50,5,15,4", with only the first value changed.
        shadowOf(picker).onValueChangeListener.onValueChange(picker, 25, 50)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the new timer settings were not saved") { offMain { prefs.pomodoroSettings.first() } == "50,5,15,4" }
        waitFor("the timer does not show the new length") { timerText() == "50:00" }
        assertEquals("50,5,15,4", offMain { prefs.pomodoroSettings.first() })
        assertEquals("50:00", timerText())
    }

    @Test
    fun aFocusedTaskIsMarkedDone() {
        // The database is opened here before the insert, and the task carries the signed-in user's
        // uid.
        DatabaseManager.initAllDoneDatabase(RuntimeEnvironment.getApplication())
        val tasks = TaskRepository(DatabaseManager.provideTaskDao())
        offMain { tasks.insertOrReplace(Task(
            userId = FirebaseAuth.getInstance().currentUser!!.uid, title = "Write report", task = null,
            startDate = null, lastUpdated = Date(), groups = "personal", repeat = null, status = TaskStatus.TODO,
            priority = null, bgColor = null, latitude = null, longitude = null, distance = null, imageUrl = null,
            voiceUrl = null, duration = null, collaboratorId = null
        )) }
        openFocus()
        val list = view(R.id.focus_tasks_list) as RecyclerView
        waitFor("the task is not listed") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.task_card).performClick()
        // Tapping the card stores its id as the current focus item in place of -1.
        waitFor("the tapped task was not kept as the focused one") { offMain { prefs.currentFocusItemId.first() } != -1 }
        assertEquals(View.VISIBLE, view(R.id.focus_task_included).visibility)
        assertEquals("Write report", view(R.id.focus_task_title).let { (it as TextView).text.toString() })

        view(R.id.focus_task_done).performClick()
        idle()
        // The done button opens a confirmation. Its positive button marks the task DONE, hides the
        // card and resets the focus item to -1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the done task's card is still shown") { view(R.id.focus_task_included).visibility == View.GONE }
        assertEquals(TaskStatus.DONE, offMain { tasks.allTasks.first() }.single().status)
        assertEquals(View.GONE, view(R.id.focus_task_included).visibility)
        assertEquals(-1, offMain { prefs.currentFocusItemId.first() })
    }

    @Test
    fun aChosenSoundPlaysWhileTheTimerRuns() {
        openFocus()
        menu(R.id.menu_sound)
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val sounds = dialog.findViewById<RecyclerView>(R.id.focus_sounds_list)
        // Position 2 in the sounds list is the option saved as "birds" once confirmed.
        sounds.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.option_item_container).performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the chosen sound was not saved") { offMain { prefs.soundEnabled.first() } == "birds" }
        assertEquals("birds", offMain { prefs.soundEnabled.first() })

        view(R.id.focus_start_button).performClick()
        idle(1)
        // Starting the timer with a sound chosen starts ExoPlayerService with that sound as its
        // extra.
        assertEquals("birds", lastSoundStarted())

        // the dialog stops the sound while it is open; closed untouched, it plays the chosen sound again
        menu(R.id.menu_sound)
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle(1)
        assertEquals("birds", lastSoundStarted())
    }

    @Test
    fun helpExplainsTheScreen() {
        openFocus()
        menu(R.id.menu_focus_help)
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // The help item shows a dialog titled with focus_help_title.
        assertEquals(activity.getString(R.string.focus_help_title), shadowOf(dialog).title.toString())
    }
}
