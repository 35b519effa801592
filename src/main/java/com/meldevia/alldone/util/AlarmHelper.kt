/*
 * Keeps a stored list of reminders in step with the alarms scheduled through AlarmService. Each
 * public method reads the current list once from the UserPreferencesRepository flow with
 * firstOrNull, changes it in memory, and writes the whole list back through setListOfReminders.
 * addReminder replaces any entry with the same alarmNotificationId and then schedules or renews
 * the alarm. removeReminder and cancelAllReminders cancel alarms by id, and
 * deleteRemindersThatPassedDate prunes expired entries from storage without touching any scheduled
 * alarm.
 */
package com.meldevia.alldone.util

import android.content.Context
import com.meldevia.alldone.model.AlarmNotification
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.service.AlarmService
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import timber.log.Timber

class AlarmHelper(val context: Context) {
    /**
     * Both collaborators are created on first use, so building an AlarmHelper does no work until a
     * method runs.
     */
    private val userPreferences: UserPreferencesRepository by lazy {
        UserPreferencesRepository(
            context
        )
    }
    val alarmService: AlarmService by lazy { AlarmService(context.applicationContext) }


    suspend fun addReminder(alarm: AlarmNotification) {
        val currentList = mutableListOf<AlarmNotification>()

        // firstOrNull takes one snapshot of the stored list; if the flow yields nothing, the new
        // list holds only this alarm.
        getListOfReminders().firstOrNull()?.let {
            currentList.addAll(it)
            //first find out if we have element with same tag
            val remIndex = currentList.indexOfFirst { item ->
                item.alarmNotificationId == alarm.alarmNotificationId
            }
            //if we have elem with same tag in list we remove it
            if (remIndex != -1) {
                // Removing by id first means at most one entry per alarmNotificationId is stored,
                // and the updated entry moves to the end.
                currentList.removeAt(remIndex)
            }
            //then we add it again it to the end of the list
            currentList.add(alarm)
        } ?: run {
            currentList.add(alarm)
        }

        // With a null date nothing is scheduled, but the reminder is still saved to the list
        // below.
        alarm.date?.let {
            // The branches are checked in order day, month, year, so a periodic value containing
            // "day" never reaches the month or year checks; anything else is a one-off alarm.
            if (alarm.periodic.contains("day")) {
                if (alarmService.alarmExist(alarm.alarmNotificationId)) {
                    alarmService.renewDaysRepeatingAlarm(alarm)
                } else {
                    // The count is the text before the suffix, e.g. "3day" gives 3; text that is
                    // not a plain number before the suffix (e.g. "3days") gives null and no alarm
                    // is set.
                    alarm.periodic.removeSuffix("day").toIntOrNull()?.let { numberOfDays ->
                        alarmService.setRepeatingDaysAlarm(
                            alarm.alarmNotificationId,
                            it,
                            alarm.hour,
                            alarm.min,
                            numberOfDays
                        )
                    }
                }
            } else if (alarm.periodic.contains("month")) {
                if (alarmService.alarmExist(alarm.alarmNotificationId)) {
                    alarmService.renewMonthsRepeatingAlarm(alarm)
                } else {
                    alarm.periodic.removeSuffix("month").toIntOrNull()?.let { numberOfMonths ->
                        alarmService.setRepeatingMonthsAlarm(
                            alarm.alarmNotificationId,
                            it,
                            alarm.hour,
                            alarm.min,
                            numberOfMonths
                        )
                    }
                }
            } else if (alarm.periodic.contains("year")) {
                if (alarmService.alarmExist(alarm.alarmNotificationId)) {
                    alarmService.renewYearlyRepeatingAlarm(alarm)
                } else {
                    alarm.periodic.removeSuffix("year").toIntOrNull()?.let { numberOfYears ->
                        alarmService.setRepeatingYearsAlarm(
                            alarm.alarmNotificationId,
                            it,
                            alarm.hour,
                            alarm.min,
                            numberOfYears
                        )
                    }
                }
            } else {
                if (alarmService.alarmExist(alarm.alarmNotificationId)) {
                    alarmService.renewAlarm(alarm)
                    Timber.e(
                        "ALARM RENEWED: TITLE: ${alarm.name} / ${alarm.description} " +
                                "id: ${alarm.alarmNotificationId} Time: ${alarm.hour}:${alarm.min} / REPEAT = ${alarm.repeat}" +
                                " / PERIODIC = ${alarm.periodic}  DATE = ${alarm.date}"
                    )
                } else {
                    alarmService.setAlarm(alarm)
                    Timber.e(
                        "ALARM ADDED: TITLE: ${alarm.name} / ${alarm.description} " +
                                "id: ${alarm.alarmNotificationId} Time: ${alarm.hour}:${alarm.min} / REPEAT = ${alarm.repeat}" +
                                " / PERIODIC = ${alarm.periodic}  DATE = ${alarm.date}"
                    )
                }
            }
        }




        // The list is logged before it is saved, so the log shows exactly what gets written.
        currentList.forEach { notif ->
            Timber.e(
                "ALARM CURRENT STATUS#: ${notif.alarmNotificationId} " +
                        "${notif.name} ${notif.description}" +
                        "Time: ${notif.hour}:${notif.min} /  REPEAT = ${notif.repeat}" +
                        " / PERIODIC = ${notif.periodic}"
            )
        }
        setListOfReminders(currentList.toList())

    }


    suspend fun removeReminder(taskId: Int) {
        // Cancelling only when the alarm exists avoids calling cancelAlarm for ids that were never
        // scheduled.
        if (alarmService.alarmExist(taskId)) {
            alarmService.cancelAlarm(taskId)
        }
        Timber.d("ALARM: Removed reminder $taskId #1")
        // If the flow yields no list, the stored reminders stay unchanged even though the alarm
        // was cancelled.
        getListOfReminders().firstOrNull()?.let { allUserRem ->
            val filteredRem =
                allUserRem.filter { alarm -> alarm.alarmNotificationId != taskId }
            // This logs every reminder that is kept, not the one that was removed.
            filteredRem.forEach {
                Timber.d("ALARM: Removed reminder Time: ${it.hour} - ${it.min} / ${it.repeat}")
            }
            setListOfReminders(filteredRem)
        }
    }

     suspend fun cancelAllReminders() {
         Timber.d("ALARM: CANCEL: #1")
            // Only scheduled alarms are cancelled here; the stored list is neither read back nor
            // rewritten.
            getListOfReminders().firstOrNull()?.let { alarms ->
                alarms.forEach { alarm ->
                    if (alarmService.alarmExist(alarm.alarmNotificationId)) {
                        alarmService.cancelAlarm(alarm.alarmNotificationId)
                    }
                    Timber.d("ALARM: Removed CANCEL Time: ${alarm.hour} - ${alarm.min} / ${alarm.repeat}")
                }
            }
    }

    suspend fun getListOfReminders(): Flow<List<AlarmNotification>> {
        return userPreferences.userReminders
    }

    suspend fun setListOfReminders(listOfNotif: List<AlarmNotification>) {
        userPreferences.setUserReminders(listOfNotif)
    }

    suspend fun deleteRemindersThatPassedDate() {
        val currDate =
            Calendar.getInstance().timeInMillis  //milisekunde od pocetka epohe tj 1970
        getListOfReminders().firstOrNull()?.let { gelistOfNotif ->
            var toDeleteList = mutableListOf<Int>() //contains ids of reminders to be deleted
            gelistOfNotif.forEach { notif ->
                Timber.e("ALARM INIT PREF: ${notif.alarmNotificationId} Time: ${notif.hour} - ${notif.min} / ${notif.repeat}")
                // A fresh Calendar per reminder keeps the hour and minute set for one reminder
                // from carrying into the next.
                val curReminder = Calendar.getInstance()// ponovo uzmemo trenutni datum
                curReminder.time =
                    notif.date ?: Date()  //u datum stavimo datum u kom je ova notif dodeled
                curReminder.set(Calendar.HOUR_OF_DAY, notif.hour)
                curReminder.set(Calendar.MINUTE, notif.min)
                when {
                    // One-time reminders get one minute of grace: with a reminder due at 10:00, it
                    // is deleted only once the current time is past 10:01.
                    notif.repeat.isEmpty() -> {  //one time reminder
                        //if(trenutni datum milisekunde - jedan minut > datum u kom je reminder)
                        if(currDate - 60000 > curReminder.timeInMillis) {
                            Timber.e("ALARM INIT PREF: ${notif.alarmNotificationId} SHOULD BE DELETED")
                            toDeleteList.add(notif.alarmNotificationId)
                        }
                    }
                    // This branch comes before the end-date branch, so a "times" value is never
                    // parsed as a date; "0times" or unparseable text such as "xtimes" becomes 0
                    // and is deleted.
                    notif.repeat.contains("times") -> {
                        val times = notif.repeat.removeSuffix("times").toIntOrNull() ?: 0
                        if (times < 1) {
                            toDeleteList.add(notif.alarmNotificationId)
                        }
                    }
                    // "never" matches no branch, so such reminders are always kept.
                    notif.repeat.isNotEmpty() && notif.repeat != "never" -> {  //if is not one time reminder
                        // The end date must match the "MMM dd, yyyy" pattern in the device locale,
                        // so month names are read in the current language.
                        val formatter = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
                        var endDate: Date? = null
                        try {
                            endDate = formatter.parse(notif.repeat)
                        } catch (e: ParseException) {
                            Timber.e("Parse error ${e.message}")
                        }
                        // return@forEach skips only this reminder, which therefore stays in the
                        // list when its end date cannot be parsed.
                        endDate ?: return@forEach // check to make sure end date is valid
                        val calEndDate = Calendar.getInstance()
                        calEndDate.time = endDate
                        //if our current date passed end date -> delete notification
                        if (calEndDate.timeInMillis < currDate) {
                            toDeleteList.add(notif.alarmNotificationId)
                            Timber.e("ALARM Receiver FOR TOMORROW CUZ ${calEndDate.timeInMillis} < ${currDate}")
                        }
                    }
                }
            }
            // Filtering by id removes every stored entry that shares a deleted id.
            val newReminderList = gelistOfNotif.filter { notif ->
                !toDeleteList.contains(
                    notif.alarmNotificationId
                )
            }

            setListOfReminders(newReminderList)
        }
    }


}
