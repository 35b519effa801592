package com.meldevia.alldone.reminders

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.meldevia.alldone.offMain
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.service.ALLDONE_ALARM_RECEIVER_INTENT_ID
import com.meldevia.alldone.service.recievers.SchedulerReceiver
import com.meldevia.alldone.reminders.ReminderJobsTest.Companion.at
import com.meldevia.alldone.reminders.ReminderJobsTest.Companion.reminder
import com.meldevia.alldone.util.AlarmHelper
import com.meldevia.alldone.waitFor
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** What SchedulerReceiver does with each repeat rule once a reminder fires. */
// The plain Application with the database App opens: App also starts WorkManager, which allows one start per process.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SchedulerRepeatRulesTest {

    private val context: Application get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(notificationManager)
    private val prefs get() = UserPreferencesRepository(context)

    private val notificationManager get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Fires the one scheduled alarm and waits until its reminder is shown. */
    private fun fire(id: Int) {
        notificationManager.cancelAll()
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        waitFor("reminder $id was not shown") { notifications.activeNotifications.singleOrNull { it.id == id } != null }
    }

    @Test
    fun oneTimeEndsRepeatsCountDownOrStopAtTheirEndAndTipsGoWeekly() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        offMain { prefs.setUserReminders(emptyList()) }
        val helper = AlarmHelper(context)
        fun stored() = offMain { prefs.userReminders.first() }

        // One time: shown, nothing left scheduled.
        offMain { helper.addReminder(reminder(1, at(3, 10, 0))) }
        fire(1)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        offMain { helper.removeReminder(1) }

        // Every 2 days, twice: the first firing leaves one more and renews, the last one cancels.
        offMain { helper.addReminder(reminder(2, at(-1, 10, 0), periodic = "2day", repeat = "2times")) }
        fire(2)
        assertEquals("1times", stored().single().repeat)
        assertEquals(at(1, 10, 0).timeInMillis, alarms.scheduledAlarms.single().triggerAtTime)
        fire(2)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        offMain { helper.removeReminder(2) }

        // Every day until yesterday: not renewed.
        val yesterday = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(at(-1, 0, 0).time)
        offMain { helper.addReminder(reminder(3, at(-5, 10, 0), periodic = "1day", repeat = yesterday)) }
        fire(3)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        offMain { helper.removeReminder(3) }

        // On one weekday, three times, first rung six days ago: counts down and rings again tomorrow.
        val lastWeek = at(-6, 10, 0)
        offMain { prefs.setUserReminders(listOf(reminder(4, lastWeek, repeat = "3times").copy(weekDays = listOf(lastWeek.get(Calendar.DAY_OF_WEEK))))) }
        notificationManager.cancelAll()
        context.sendBroadcast(Intent(context, SchedulerReceiver::class.java).putExtra(ALLDONE_ALARM_RECEIVER_INTENT_ID, 4))
        waitFor("reminder 4 was not shown") { notifications.activeNotifications.singleOrNull { it.id == 4 } != null }
        assertEquals("2times", stored().single().repeat)
        assertEquals(at(1, 10, 0).timeInMillis, alarms.scheduledAlarms.single().triggerAtTime)
        offMain { helper.removeReminder(4) }

        // The weekly tips (-2 and -3) go to the weekly channel.
        offMain { helper.addReminder(reminder(-2, at(4, 10, 0))) }
        fire(-2)
        assertEquals("05", notificationManager.activeNotifications.single().notification.channelId)
    }
}
