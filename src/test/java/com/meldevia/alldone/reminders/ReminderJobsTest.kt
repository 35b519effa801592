/*
 * Drives AlarmHelper and the app's alarm and push handling under Robolectric, reading alarms and
 * notifications from the shadow AlarmManager and NotificationManager. A test adds a reminder, then
 * checks the scheduled alarm and the list stored in UserPreferencesRepository. It fires the alarm,
 * reads the posted notification and may send one of its action intents to snooze the reminder or
 * mark it done. Tasks go into TaskRepository so that those actions have a task to change. Each
 * test starts with the database open, exact alarms allowed and the stored reminder list empty,
 * because renewal after a time change schedules from that list.
 */
package com.meldevia.alldone.reminders

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.model.AlarmNotification
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.offMain
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.service.FirebaseMessagingService
import com.meldevia.alldone.util.AlarmHelper
import com.meldevia.alldone.waitFor
import com.meldevia.alldone.waitForValue
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Reminders set from the app: scheduled, fired, postponed, done, renewed after a time change; push messages. */
// The plain Application with the database App opens: App also starts WorkManager, which allows one start per process.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReminderJobsTest {

    private val context: Application get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notificationManager get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications get() = shadowOf(notificationManager)
    private val prefs get() = UserPreferencesRepository(context)
    private val tasks get() = TaskRepository(DatabaseManager.provideTaskDao())

    @Before
    fun openDatabaseAndClearStoredReminders() {
        DatabaseManager.initAllDoneDatabase(context)
        // Makes the shadow report that exact alarms may be scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Clears the stored list, so one test's reminders are neither renewed nor counted in the
        // next test.
        offMain { prefs.setUserReminders(emptyList()) }
    }

    @Test
    fun reminderIsScheduledFiresAndShowsItsNotification() {
        // Weekly since 370 days ago (a year and six days, so it began in an earlier year): next is tomorrow.
        offMain { AlarmHelper(context).addReminder(reminder(7, at(-370, 9, 30), periodic = "7day", repeat = "never")) }

        // 370 days is 52 weeks and 6 days, so the next 7-day step from the start comes 371 days
        // after it: tomorrow at 09:30.
        val scheduled = alarms.scheduledAlarms.single()
        assertEquals(at(1, 9, 30).timeInMillis, scheduled.triggerAtTime)
        // The reminder is also kept in the stored list under its id.
        assertEquals(listOf(7), offMain { prefs.userReminders.first() }.map { it.alarmNotificationId })

        alarms.fireAlarm(scheduled)
        val posted = waitForValue("the reminder was not shown") { notifications.allNotifications.singleOrNull() }
        assertEquals("Call Ada", posted.extras.getString("android.title"))
        assertNotNull(notificationManager.getNotificationChannel(posted.channelId))
        // After the alarm fires, a single alarm is set, again for tomorrow at 09:30, so the weekly
        // reminder stays scheduled with no duplicate.
        assertEquals(at(1, 9, 30).timeInMillis, alarms.scheduledAlarms.single().triggerAtTime)
    }

    @Test
    fun snoozeMovesTaskAndReminderAnHourLater() {
        // 23:15 plus an hour crosses midnight, so the snoozed reminder's stored hour wraps to 0
        // (00:15 the next day).
        val start = at(2, 23, 15)
        val id = addTask(start)
        offMain { AlarmHelper(context).addReminder(reminder(id, start)) }
        // Action 0 is snooze.
        fireAndTapAction(id, 0)

        // Setting the alarm again is the receiver's last step.
        assertEquals(start.timeInMillis + HOUR, waitForValue("the snoozed alarm was not set") { alarms.scheduledAlarms.singleOrNull() }.triggerAtTime)
        assertEquals(start.timeInMillis + HOUR, offMain { tasks.getTask(id).first() }!!.startDate!!.time)
        val stored = offMain { prefs.userReminders.first() }.single()
        assertEquals(0, stored.hour)
        assertEquals(start.timeInMillis + HOUR, stored.date!!.time)
    }

    @Test
    fun doneMarksTheTaskDone() {
        val start = at(2, 8, 0)
        val id = addTask(start)
        offMain { AlarmHelper(context).addReminder(reminder(id, start)) }
        // Action 1 marks the task done.
        fireAndTapAction(id, 1)

        waitFor("the task was not marked done") { offMain { tasks.getTask(id).first() }?.status == TaskStatus.DONE }
    }

    @Test
    fun timeChangeRenewsStoredAlarms() {
        val at = at(2, 18, 45)
        offMain { AlarmHelper(context).addReminder(reminder(3, at)) }
        // Cancelling through the real AlarmManager empties the schedule, so a renewed alarm can
        // come only from the stored reminder list.
        alarms.scheduledAlarms.forEach { (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(it.operation) }
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // The time zone change broadcast is what starts the renewal.
        context.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        val renewed = waitForValue("the stored alarm was not renewed") { alarms.scheduledAlarms.singleOrNull() }
        assertEquals(at.timeInMillis, renewed.triggerAtTime)
    }

    @Test
    fun pushMessageShowsNotificationOnExistingChannel() {
        // buildService(...).create() runs the service's onCreate before the message arrives.
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage("sender", emptyMap(), RemoteMessage.Notification("Sale", "Half price")))

        // Read without waiting, so the notification must already be posted when onMessageReceived
        // returns.
        val posted = notifications.allNotifications.single()
        assertEquals("Half price", posted.extras.getString("android.text"))
        assertNotNull(notificationManager.getNotificationChannel(posted.channelId))
    }

    private fun addTask(start: Calendar): Int = offMain { tasks.insertOrReplace(
        Task(
            userId = "u1", title = "Call Ada", task = "about the plan", startDate = start.time,
            lastUpdated = Date(), groups = null, repeat = null, status = TaskStatus.TODO, priority = null,
            bgColor = null, latitude = null, longitude = null, distance = null, imageUrl = null,
            voiceUrl = null, duration = null, collaboratorId = null
        )
    )!!.toInt() }

    private fun fireAndTapAction(id: Int, action: Int) {
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        val posted = waitForValue("the reminder was not shown") { notifications.allNotifications.singleOrNull() }
        // The notification's id equals the task id, which ties the tapped action to that task.
        assertEquals(id, notifications.activeNotifications.single().id)
        // Sends the chosen action's PendingIntent, as a tap on it would.
        posted.actions[action].actionIntent.send()
    }

    companion object {
        /**
         * One hour in milliseconds: 3,600,000.
         */
        const val HOUR = 3600_000L
        const val DAY = 24 * HOUR

        /**
         * Today moved by the given number of days and set to hour:minute, with seconds and
         * milliseconds zeroed so trigger times compare exactly.
         */
        fun at(days: Int, hour: Int, minute: Int): Calendar = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, days)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        /**
         * A reminder at the calendar's date and time with no weekdays; periodic and repeat stay
         * empty unless a test sets them.
         */
        fun reminder(id: Int, at: Calendar, periodic: String = "", repeat: String = "") = AlarmNotification(
            alarmNotificationId = id, hour = at.get(Calendar.HOUR_OF_DAY), min = at.get(Calendar.MINUTE),
            weekDays = emptyList(), periodic = periodic, repeat = repeat, name = "Call Ada",
            description = "about the plan", date = at.time
        )
    }
}
