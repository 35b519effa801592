/*
 * Handles the actions on a reminder notification: one pushes a task and its reminder one hour
 * later, the other marks the task done. onReceive cancels all of the app's notifications and reads
 * the task id. It then starts an IO coroutine for the chosen action. Postponing shifts the last
 * stored reminder for the task in user preferences and shifts the task's start date in the
 * repository. It then passes the task to BusManager and hands the updated reminder to AlarmHelper.
 * Marking done sets the status to DONE and passes the task to BusManager.
 */
package com.meldevia.alldone.service.recievers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

import com.meldevia.alldone.R
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.model.AlarmNotification
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.service.BusManager
import com.meldevia.alldone.util.AlarmHelper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.firstOrNull

import timber.log.Timber

class ReminderNotificationReceiver : BroadcastReceiver() {
    companion object {
        /**
         * These action strings are matched in onReceive's when, and EXTRA_TASK_ID carries the int
         * id of the task.
         */
        var ACTION_POSTPONE_HOUR = "com.meldevia.alldone.ACTION_POSTPONE_HOUR"
        var ACTION_POSTPONE_DONE = "com.meldevia.alldone.ACTION_POSTPONE_DONE"
        var EXTRA_TASK_ID = "com.meldevia.alldone.EXTRA_TASK_ID"
    }

    /**
     * The repository is built from DatabaseManager's DAO on first use, which happens inside a
     * coroutine.
     */
    private val taskRepository: TaskRepository by lazy {
        TaskRepository(DatabaseManager.provideTaskDao())
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || context == null) return

        val userPreferencesRepository = UserPreferencesRepository(context)
        val taskId = intent.getIntExtra(EXTRA_TASK_ID, -1)

        // This runs before the id check, so even an intent without a task id dismisses every
        // notification.
        NotificationManagerCompat
            .from(context)
            .cancelAll()

        // -1 is the default returned when the extra is absent.
        if (taskId == -1) return

        Timber.e("Postpone task id $taskId")

        when(intent.action) {
            ACTION_POSTPONE_HOUR -> {
                val helper = AlarmHelper(context)
                // The work runs in GlobalScope, so onReceive returns without waiting for it.
                GlobalScope.launch(Dispatchers.IO) {

                    // Falls back to 24-hour formatting when the preference flow emits nothing.
                    val isAmPm = userPreferencesRepository.isAmPm.firstOrNull() ?: false

                    // items is a mutable copy of the stored reminders. Its entry at matchId is
                    // replaced and then saved.
                    val items = ArrayList<AlarmNotification>()
                    var matchId = 0

                    val alarms = userPreferencesRepository.userReminders.firstOrNull() ?: emptyList()

                    if (alarms != null) {

                        alarms.forEach {
                            Timber.e("Postpone ${it.alarmNotificationId} ${it.name} ${it.description} ${it.date}")
                        }

                        items.addAll(alarms)

                        val calendar = Calendar.getInstance()

                        // Find the last reminder belonging to this task
                        matchId = -1
                        // The iterator starts at the end and walks backwards. After previous(),
                        // nextIndex() is the index just returned, so with three reminders and a
                        // match on the last one, matchId is 2.
                        val iterator = alarms.listIterator(alarms.size)
                        while (iterator.hasPrevious()) {
                            val item = iterator.previous()
                            if (item.alarmNotificationId == taskId) {
                                matchId = iterator.nextIndex()
                                break
                            }
                        }
                        // If there is no reminder for this task, the coroutine stops before the
                        // task itself is touched.
                        if (matchId == -1) {
                            Timber.e("Postpone Alarm not found!")
                            return@launch
                        }

                        // Hours wrap at 24, so 23 + 1 becomes 0.
                        var calculatedHours = alarms[matchId].hour + 1

                        if (calculatedHours == 24) {
                            calculatedHours = 0
                        }


                        // A reminder without a date ends the coroutine with nothing saved.
                        val dateFromAlarm = alarms[matchId].date ?: return@launch
                        calendar.time = dateFromAlarm

                        // Adding to the Calendar rolls the day over, so 23:30 becomes 00:30 on the
                        // next day.
                        calendar.add(Calendar.HOUR, 1)
                        val newDate = calendar.time

                        val newItem = items[matchId].copy(
                            hour = calculatedHours,
                            date = newDate
                        )
                        items[matchId] = newItem

                        // The preferences are written here, before the task is loaded. If the task
                        // or its start date turns out to be missing, the stored reminder stays
                        // moved but no alarm is added.
                        val itemsWithDates = items.toList()
                        userPreferencesRepository.setUserReminders(itemsWithDates)
                    }

                    // TaskRepository postpone task
                    val taskWithError = taskRepository.getTask(taskId).firstOrNull() ?: run {
                        Timber.e("Postpone bitch task null")
                        return@launch
                    }
                    val startDate = taskWithError.startDate ?: run{
                        Timber.e("Start date null")
                        return@launch
                    }

                    // The task's start date is shifted separately from the reminder date. This
                    // calendar shadows the earlier one.
                    val calendar = Calendar.getInstance().apply { time = startDate }
                    calendar.add(Calendar.HOUR, 1)

                    val postponedTask = taskWithError.copy(
                        startDate = calendar.time,
                        lastUpdated = Date()
                    )
                    taskRepository.updateTask(postponedTask)
                    BusManager.updateTasks(listOf(postponedTask))

                    // When the description holds the localized today string, it is rebuilt from
                    // the new start time, for example 09:15 becomes today plus 10:15, or 10:15 AM
                    // when isAmPm is set. This new text reaches only addReminder; the preferences
                    // saved earlier keep the old description.
                    if (items[matchId].description.contains(context.getString(R.string.today))) {
                        val simpleDateFormat = SimpleDateFormat(if(isAmPm) "hh:mm a" else "HH:mm", Locale.getDefault())
                        val formattedTime = simpleDateFormat.format(calendar.time)

                        Timber.e("Postpone I WAS HEREEEEEEEEE")
                        items[matchId] = items[matchId].copy(
                            description = context.getString(R.string.today) + ", " + formattedTime
                        )
                    }

                    // This is called before addReminder, so the postponed reminder is added after
                    // it.
                    helper.deleteRemindersThatPassedDate()

                    val newAlarm =  items[matchId]
                    helper.addReminder(newAlarm)

                    items.forEach {
                        Timber.e("Postpone FINISH! ${it.name} ${it.description} ${it.date}")
                    }

                }
            }
            // Marking done leaves the stored reminders in preferences unchanged.
            ACTION_POSTPONE_DONE -> {
                Timber.e("TEST update to done")
                GlobalScope.launch(Dispatchers.IO) {
                    // If the task is missing, the coroutine ends without logging anything.
                    val taskWithError = taskRepository.getTask(taskId).firstOrNull() ?: run {
                        return@launch
                    }
                    val updatedTask = taskWithError.copy(
                        lastUpdated = Date(),
                        status = TaskStatus.DONE
                    )
                    taskRepository.updateTask(updatedTask)
                    // The done task is passed to BusManager, just as in the postpone path.
                    BusManager.updateTasks(listOf(updatedTask))
                }

            }
        }

    }

}
