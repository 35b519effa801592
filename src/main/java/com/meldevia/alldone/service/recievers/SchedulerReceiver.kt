/*
 * Handles a fired reminder broadcast: it reads the reminder id from the intent, loads the stored
 * reminders and picks a handler from the reminder's periodic and repeat strings. The handlers
 * rearm the alarm through AlarmService, count down and save the remaining repeat count, or cancel
 * the alarm. After the handler returns, the notification channel is created and a notification is
 * shown. Ids -2 and -3 get the Sunday/Monday notification, and any other id gets the reminder
 * notification plus a BusManager time-passed update. The work runs in a GlobalScope coroutine, so
 * onReceive returns before any of it finishes.
 */
package com.meldevia.alldone.service.recievers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.meldevia.alldone.model.AlarmNotification
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.service.AlarmService
import com.meldevia.alldone.service.BusManager
import com.meldevia.alldone.service.NotificationHelper
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import timber.log.Timber

class SchedulerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val alarmReceiverIntentId =
            intent.getIntExtra("alldone_alarm_receiver_intent_id", -1)
        // -1 is the default when the extra is missing, so broadcasts without a reminder id are
        // ignored.
        if (alarmReceiverIntentId == -1){
            return
        }
        Timber.d("ALARM Receiver " + alarmReceiverIntentId)

        val userPreferences = UserPreferencesRepository(context)
        val alarmSerive = AlarmService(context)

        // The coroutine is not tied to the receiver's lifetime, and onReceive returns as soon as
        // it is launched.
        GlobalScope.launch {
            // Only the first emission of the reminders flow is read; if the flow completes without
            // emitting, nothing is scheduled or shown.
            val listOfReminder = userPreferences.userReminders.firstOrNull()?:return@launch
            val alarm = listOfReminder.firstOrNull {it.alarmNotificationId  == alarmReceiverIntentId  }
            if (alarm == null) {
                // shouldn't happen...but if it does, it is ok.
                Timber.e("ALARM NULL SOMEHOW!!")
                return@launch
            }
            // For example, "3times" sets repeatXTimes and not repeatUntilDate, "never" sets
            // neither, and any other non-empty text is treated as an until date.
            val repeatUntilDate  =  alarm.repeat.isNotEmpty() && !alarm.repeat.contains("never") && !alarm.repeat.contains("times")
            val repeatXTimes  = alarm.repeat.isNotEmpty() && alarm.repeat.contains("times")
            // Periodic reminders are checked first, so a periodic value overrides the plain repeat
            // handling. A non-periodic reminder with an empty repeat is one-time. A repeat such as
            // "never" falls through to the forever branch.
            if (alarm.periodic.isNotEmpty() && repeatUntilDate) {
                managePeriodicReminderUntilDate(alarm,alarmSerive,listOfReminder,userPreferences)
            }else if(alarm.periodic.isNotEmpty() && repeatXTimes){
                managePeriodicReminderXTimes(alarm,alarmSerive,listOfReminder,userPreferences)
            }
            else if (alarm.periodic.isNotEmpty()) {
                managePeriodicReminderForever(alarm,alarmSerive,listOfReminder,userPreferences)
            }  else if (alarm.repeat.isEmpty()) {
                manageOneTimeRepeat(alarm)
            } else if (repeatUntilDate) {
                // repeat is not empty and contains a date not "never"
                manageRepeatUntilDate(alarm,alarmSerive)
            } else if (repeatXTimes) {
                manageRepeatXTimes(alarm,alarmSerive,listOfReminder,userPreferences)
            }else {
                manageRepeatForever(alarmSerive, alarm)
            }
            NotificationHelper.createChannel(context)
            // The alarm was already found by this id, so -2 and -3 must exist as stored reminder
            // ids to reach this point.
            if (alarmReceiverIntentId == -3 ||
                alarmReceiverIntentId == -2
            ) {
                // Sunday/Monday notifications do not update the time passed
                NotificationHelper.showSundayMondayNotification(
                    context,
                    alarm
                )
            } else {
                NotificationHelper.showReminderNotification(
                    context,
                    alarm
                )

                BusManager.updateTimePassed(alarm.alarmNotificationId)
            }

        }

    }

    fun manageRepeatForever(alarmSerive: AlarmService, alarm: AlarmNotification) {
        Timber.d( "ALARM Receiver FOR EVER!!" )
        // Rearms for the next day with no end condition.
        alarmSerive.resetAlarmTomorrow(alarm)
    }

    fun manageRepeatUntilDate(alarm: AlarmNotification, alarmSerive: AlarmService) {


        // The pattern and the default locale must match how the until date was stored, or parsing
        // fails. A failed parse logs, leaves untilDate null and returns without rearming.
        val simpleDateFormat  = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
        var untilDate : Date ?= null
        try {
            untilDate = simpleDateFormat.parse(alarm.repeat)
        } catch ( e: ParseException) {
            Timber.e( "ALARM PARSE ERROR " + e.message + "!!")
        }
        if (untilDate == null) {
            return
        }
        val calendar = Calendar.getInstance()
        val nowMillis = calendar.timeInMillis
        calendar.time = untilDate
        val untilTimeMillis = calendar.timeInMillis
        // Now is compared with the parsed until date. If the date is later, the alarm is rearmed
        // for tomorrow. Otherwise it is cancelled only when periodic is non-empty, and is simply
        // not rearmed when periodic is empty.
        if (untilTimeMillis > nowMillis) {
            Timber.d( "ALARM Receiver FOR TOMORROW CUZ ${untilTimeMillis} > ${nowMillis}")
            alarmSerive.resetAlarmTomorrow(alarm)
        }else{
            if (alarm.periodic.isNotEmpty() ){
                alarmSerive.cancelAlarm(alarm.alarmNotificationId)
            }
        }
    }

    suspend fun manageRepeatXTimes(alarm: AlarmNotification, alarmSerive: AlarmService, listOfReminder : List<AlarmNotification>, userPreferences: UserPreferencesRepository) {
        // For example, "3times" becomes 2, is stored back as "2times" and rings again. "1times"
        // drops to 0 and cancels the alarm. An unreadable count changes nothing.
        var remainingTimes = alarm.repeat.removeSuffix("times").toIntOrNull()?:return
        remainingTimes -= 1
        if (remainingTimes < 1){
            alarmSerive.cancelAlarm(alarm.alarmNotificationId)
        } else {
            // Only the entry with the same id is replaced, and the list is saved before the alarm
            // is rearmed.
            val alarmCopy = alarm.copy(repeat = "${remainingTimes}times")
            val newListOfReminder = listOfReminder.map{
                var newAlarm =it
                if (it.alarmNotificationId == alarm.alarmNotificationId){
                    newAlarm = alarmCopy
                }
                newAlarm
            }
            userPreferences.setUserReminders(newListOfReminder)
            alarmSerive.resetAlarmTomorrow(alarm)
        }
    }

    /**
     * One-time alarms are only logged, with no rescheduling or cancelling.
     */
    fun manageOneTimeRepeat(alarm: AlarmNotification) {
        Timber.d( "ALARM Receiver ONE TIME ${alarm.alarmNotificationId} = ${alarm.hour} : ${alarm.min}")
    }

    suspend fun managePeriodicReminderUntilDate(alarm: AlarmNotification, alarmService: AlarmService, listOfReminder : List<AlarmNotification>, userPreferences: UserPreferencesRepository) {
        Timber.d( "ALARM Receiver PERIODIC ${alarm.alarmNotificationId} = ${alarm.hour} : ${alarm.min} PERIOD: ${alarm.periodic}")

        val simpleDateFormat  = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
        val until = try {
            simpleDateFormat.parse(alarm.repeat)
        } catch ( e: ParseException) {
            Timber.e( "ALARM  FOR PERIODIC PARSE ERROR " + e.message + "!!")
            null
        }
        if (until == null) {
            return
        }
        val calendar = Calendar.getInstance()
        val nowMillis = calendar.timeInMillis
        calendar.time = until
        val untilTimeMillis = calendar.timeInMillis
        // The suffixes are stripped in turn: "2month" gives 2, while "month" with no number gives
        // null and the method returns.
        val periodInt =  alarm.periodic.removeSuffix("year").removeSuffix("month").removeSuffix("day").toIntOrNull()

        if (periodInt == null) {
            return
        }
        // The calendar now holds the until date, so the year and month lengths come from the until
        // date's year and month, not from today.
        val daysOfYear = calendar.getActualMaximum(Calendar.DAY_OF_YEAR)

        val daysOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        // For example, "2month" with an until date in a 30-day month gives 60 days in
        // milliseconds, while "3day" gives exactly 3 days.
        val alarmLengthInMillis = when {
            alarm.periodic.contains("year") -> {
                TimeUnit.DAYS.toMillis(daysOfYear.toLong()) * periodInt
            }
            alarm.periodic.contains("month") -> {
                TimeUnit.DAYS.toMillis(daysOfMonth.toLong()) * periodInt
            }
            alarm.periodic.contains("day") -> {
                TimeUnit.DAYS.toMillis(periodInt.toLong())
            }
            else -> {
                return
            }
        }

        // The alarm is renewed only if the until date lies more than one full period ahead. For
        // example, with "7day" and an until date 5 days away, the alarm is cancelled instead.
        if (untilTimeMillis > nowMillis+alarmLengthInMillis) {

            Timber.d( "ALARM Receiver FOR PERIODIC UNTIL ${untilTimeMillis} > ${nowMillis}")
            parsePeriodic(alarm, alarmService)
        } else if (alarm.periodic.isNotEmpty() ) {
            alarmService.cancelAlarm(alarm.alarmNotificationId)
        }
    }

    suspend fun managePeriodicReminderForever(
        alarm: AlarmNotification,
        alarmService: AlarmService,
        listOfReminder : List<AlarmNotification>,
        userPreferences: UserPreferencesRepository
    ) {
        Timber.d( "ALARM Receiver PERIODIC ${alarm.alarmNotificationId} = ${alarm.hour}:${alarm.min} PERIOD: ${alarm.periodic} Date: ${alarm.date}")
        // There is no end condition, so every fire renews the alarm for its next period.
        parsePeriodic(alarm, alarmService)
    }

    suspend fun managePeriodicReminderXTimes(alarm: AlarmNotification, alarmService: AlarmService,listOfReminder: List<AlarmNotification>, userPreferences: UserPreferencesRepository) {
        Timber.d( "ALARM Receiver PERIODIC ${alarm.alarmNotificationId} = ${alarm.hour} : ${alarm.min} PERIOD: ${alarm.periodic}")
        // The countdown works the same way as in manageRepeatXTimes. "1times" cancels, a higher
        // count is decremented and saved, and renewal uses the period instead of tomorrow.
        var remainingTimes = alarm.repeat.removeSuffix("times").toIntOrNull()?:return
        remainingTimes -= 1
        if (remainingTimes < 1){
            alarmService.cancelAlarm(alarm.alarmNotificationId)
        } else {
            val alarmCopy = alarm.copy(repeat = "${remainingTimes}times")
            val newListOfReminder = listOfReminder.map{
                var newAlarm =it
                if (it.alarmNotificationId == alarm.alarmNotificationId){
                    newAlarm = alarmCopy
                }
                newAlarm
            }
            userPreferences.setUserReminders(newListOfReminder)
            parsePeriodic(alarm, alarmService)
        }
    }

    /**
     * The unit is chosen by substring, with year checked before month and day. A value containing
     * none of the three leaves the alarm un-renewed.
     */
    private fun parsePeriodic(alarm: AlarmNotification, alarmService: AlarmService) {
        if (alarm.periodic.contains("year")) {
            alarmService.renewYearlyRepeatingAlarm(alarm)
        } else if (alarm.periodic.contains("month")) {
            alarmService.renewMonthsRepeatingAlarm(alarm)
        }  else if (alarm.periodic.contains("day")) {
            alarmService.renewDaysRepeatingAlarm(alarm)
        }
    }

}
