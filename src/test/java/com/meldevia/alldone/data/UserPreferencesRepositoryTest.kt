/*
 * Checks UserPreferencesRepository on the Robolectric application. Setters are read back through
 * the matching flow properties, and unset keys give the defaults the screens rely on. Deleted
 * tasks older than a month are dropped, while every stored reminder is returned. setUp clears all
 * preferences first so each test starts from an empty store, and each test runs its suspending
 * calls through offMain.
 */
package com.meldevia.alldone.data

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import com.meldevia.alldone.model.AlarmNotification
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.offMain
import com.meldevia.alldone.preferences.UserPreferencesRepository
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserPreferencesRepositoryTest {

    private lateinit var prefs: UserPreferencesRepository

    @Before
    fun setUp() = offMain {
        prefs = UserPreferencesRepository(RuntimeEnvironment.getApplication())
        prefs.clearAllPreferences()
    }

    @Test
    fun valuesWrittenAreReadBackThroughTheProperties() = offMain {
        prefs.setUserEmail("ada@example.org")
        prefs.setIsGreenMode(true)
        prefs.setUserFocusCycle(3)
        prefs.setUserInvited(5)
        prefs.setUserWaitingMessages(2)
        prefs.updateTokenTimeStamp(1234L)
        // The sort order maps int keys to pairs and must come back equal as a whole map, including
        // the all-zero pair.
        prefs.setUserSortOrder(hashMapOf(7 to Pair(1, 4), 9 to Pair(0, 0)))

        assertEquals("ada@example.org", prefs.userEmail.first())
        assertEquals(true, prefs.isGreenMode.first())
        // isGreenMode is read both as a property and through getIsGreenMode, and both must agree.
        assertEquals(true, prefs.getIsGreenMode().first())
        assertEquals(3, prefs.userFocusCycles.first())
        assertEquals(5, prefs.usersInvited.first())
        assertEquals(2, prefs.userWaitingMessages.first())
        assertEquals(1234L, prefs.tokenTimeStamp.first())
        assertEquals(hashMapOf(7 to Pair(1, 4), 9 to Pair(0, 0)), prefs.userSortOrder.first())
    }

    @Test
    fun unsetValuesReadAsTheDefaultsTheCallersExpect() = offMain {
        // The defaults are: dark mode follows the system, 24-hour time, sound "none", pomodoro
        // "25,5,15,4", no focus item (-1) and no expandable states.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, prefs.isDarkMode.first())
        assertFalse(prefs.isAmPm().first())
        assertEquals("none", prefs.soundEnabled.first())
        assertEquals("25,5,15,4", prefs.pomodoroSettings.first())
        assertEquals(-1, prefs.currentFocusItemId.first())
        assertNull(prefs.expandableStates.first())
    }

    @Test
    fun deletedTasksKeepOnlyTheLastMonth() = offMain {
        // Two months back lies outside the one-month window, so task 1 is dropped while task 2,
        // updated now, stays.
        val twoMonthsAgo = Calendar.getInstance().apply { add(Calendar.MONTH, -2) }.time
        prefs.addUserTasksDeleted(listOf(deletedTask(1, twoMonthsAgo)))
        prefs.addUserTasksDeleted(listOf(deletedTask(2, Date())))

        assertEquals(listOf(2), prefs.getDeletedTasks().first().map { it.id })
    }

    @Test
    fun storedRemindersAreAllReadBack() = offMain {
        // Unlike deleted tasks, a reminder last set a week ago is still returned, next to one that
        // has no date at all.
        val weekAgo = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -7) }.time
        prefs.setUserReminders(listOf(
            AlarmNotification(4, 9, 30, listOf(2, 4), "", "never", "Gym", "Today, 09:30", weekAgo),
            AlarmNotification(5, 10, 0, emptyList(), "", "", "Call", "Today, 10:00")
        ))

        assertEquals(listOf(4, 5), prefs.userReminders.first().map { it.alarmNotificationId })
    }

    /**
     * lastUpdated is the only date set, so it alone decides whether the task survives the
     * one-month filter.
     */
    private fun deletedTask(id: Int, lastUpdated: Date) = Task(
        id, null, "user-1", "Task $id", null, null, lastUpdated, null, null,
        null, null, null, null, null, null, null, null, null, null
    )
}
