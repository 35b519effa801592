/*
 * Tests the timer rules without opening any screen. It covers TimerModel's countdown against the
 * main looper's virtual clock and the section list FocusViewModel builds from the pomodoro
 * preference. It also covers FocusTimerWorker's handling of a timer already at zero. TimerModel is
 * shared, so it is stopped after each test.
 */
package com.meldevia.alldone.focus

import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import androidx.work.testing.TestWorkerBuilder
import com.meldevia.alldone.idleMain
import com.meldevia.alldone.offMain
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.service.FocusTimerWorker
import com.meldevia.alldone.ui.focus.FocusViewModel
import com.meldevia.alldone.ui.focus.TimerModel
import com.meldevia.alldone.util.LastOpenedItemHelper
import com.meldevia.alldone.waitFor
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TimerRulesTest {

    private val prefs = UserPreferencesRepository(RuntimeEnvironment.getApplication())

    /**
     * The main looper's virtual clock drives TimerModel, so advancing it stands in for real
     * waiting.
     */
    private fun elapse(seconds: Long) = idleMain(Duration.ofSeconds(seconds))

    @After
    fun stop() = TimerModel.stop()

    @Test
    fun remainingTimeRunsOnlyWhileStartedAndStopsAtZero() {
        // 60 s minus 15 s leaves 45 000 ms, shown as 00:45.
        TimerModel.start(60_000)
        elapse(15)
        assertEquals(45_000, TimerModel.getRemainingMilliseconds())
        assertEquals("00:45", TimerModel.toString())

        TimerModel.pause()
        elapse(30)
        // While paused, 30 seconds pass with no change.
        assertEquals(45_000, TimerModel.getRemainingMilliseconds())

        TimerModel.resume()
        elapse(50)
        // Fifty seconds against 45 remaining stop at 0 rather than going negative.
        assertEquals(0, TimerModel.getRemainingMilliseconds())
    }

    @Test
    fun sectionsAlternateFocusAndBreakEndingWithTheLongBreak() = offMain {
        prefs.setPomodoroSettings("50,10,30,3")
        // From "50,10,30,3", three focus sections of 50 minutes (3000 s) alternate with breaks.
        // Two are 10-minute short breaks (600 s), and the last is the 30-minute long break (1800
        // s). Ids run 0 to 5.
        val sections = FocusViewModel(prefs).getPomodoroFromPrefs()

        assertEquals((0..5).toList(), sections.map { it.id })
        assertEquals(listOf(false, true, false, true, false, true), sections.map { it.isBreak })
        assertEquals(listOf(3000L, 600L, 3000L, 600L, 3000L, 1800L), sections.map { it.time })
    }

    @Test
    fun aTimerRunOutInTheWorkerAdvancesTheStoredSection() {
        // isFocusAlreadyDone is shared state, so it is set false here so that earlier tests cannot
        // change what the worker does.
        LastOpenedItemHelper.isFocusAlreadyDone = false
        offMain { prefs.setFocusSection(2) }
        // start(0) leaves nothing remaining, so the worker meets a run-out timer at once.
        TimerModel.start(0)
        val worker = TestWorkerBuilder<FocusTimerWorker>(
            RuntimeEnvironment.getApplication(), Executors.newSingleThreadExecutor()
        ).build()

        // doWork is called directly on the test thread rather than through WorkManager.
        worker.doWork()

        assertFalse(TimerModel.isRunning)
        val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // Notification 102 must be posted, on a channel of high importance.
        val done = shadowOf(notifications).getNotification(102)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel(done.channelId)?.importance)
        // The stored section moves from 2 to 3.
        waitFor("the worker did not advance the section") { offMain { prefs.focusSection.first() } == 3 }
        assertEquals(3, offMain { prefs.focusSection.first() })
    }
}
