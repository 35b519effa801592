/*
 * Schedules and cancels alarm broadcasts to SchedulerReceiver through AlarmManager. Each alarm's
 * PendingIntent uses the notification's id as its request code and also carries that id as an
 * extra. One-time and weekday alarms go through the private setAlarm, which takes the trigger time
 * from getTimeExactForAlarmInMilliseconds and sets an exact alarm. Day, month and year repeats
 * start from the stored date and step forward by their period until they reach now, then set a
 * non-exact alarm for that one occurrence. The renew methods cancel the current alarm first and
 * rebuild its PendingIntent with FLAG_UPDATE_CURRENT, and the repeating ones read their period
 * from the periodic text.
 */
package com.meldevia.alldone.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.meldevia.alldone.extensions.getTimeExactForAlarmInMilliseconds
import com.meldevia.alldone.extensions.isTimeNotPassed
import com.meldevia.alldone.model.AlarmNotification
import com.meldevia.alldone.service.recievers.SchedulerReceiver
import java.util.Calendar
import java.util.Date

/**
 * Extra key holding the request code in every Intent built here; extras are not part of
 * PendingIntent matching, which goes by request code and the receiver class.
 */
const val ALLDONE_ALARM_RECEIVER_INTENT_ID = "alldone_alarm_receiver_intent_id"

class AlarmService(private val context: Context) {

    /**
     * Fetched on first use, after which the same AlarmManager serves every call.
     */
    private val alarmManager by lazy {
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }
    /**
     * A getter, so each read returns a new Calendar set to now; the methods copy it into a local
     * so that all their edits land on one instance.
     */
    private val calendar get() = Calendar.getInstance()

    /** Day and month counts that grow across years, so a start in an earlier year compares as earlier. */
    private val Calendar.dayNumber get() = get(Calendar.YEAR) * 1000 + get(Calendar.DAY_OF_YEAR)
    /**
     * Year times 12 plus the zero-based month, so December of year Y gives 12Y+11 and January of
     * Y+1 gives 12Y+12, one apart.
     */
    private val Calendar.monthNumber get() = get(Calendar.YEAR) * 12 + get(Calendar.MONTH)

    /**
     * Schedules from the notification's own date and weekdays with no PendingIntent supplied, so
     * setAlarm fetches or creates one with flag 0, which reuses an existing one for this id
     * without replacing its extras.
     */
    fun setAlarm(alarmNotification: AlarmNotification) {
        setAlarm(
            alarmNotification.alarmNotificationId,
            alarmNotification.hour,
            alarmNotification.min,
            alarmNotification.weekDays,
            alarmNotification.date
        )
    }

    /**
     * Without FLAG_NO_CREATE, getBroadcast creates the PendingIntent if it is missing.
     * FLAG_UPDATE_CURRENT refreshes its extra. Called after a ring, so the next weekday is taken
     * from now and not from the first date, which has passed by then.
     */
    fun resetAlarmTomorrow(alarmNotification: AlarmNotification) {
        val pendingIntent =
            getReceiverPendingIntent(
                alarmNotification.alarmNotificationId,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        // No currentDate is passed, so setAlarm skips its past-date check and the stored date
        // plays no part in the time.
        setAlarm(
            alarmNotification.alarmNotificationId,
            alarmNotification.hour,
            alarmNotification.min,
            weekDays = alarmNotification.weekDays,
            receiverIntent = pendingIntent
        )
    }

    /**
     * Cancels the current alarm first, then returns if the one-time date at hour:min is already
     * behind now, leaving no alarm set; otherwise it rebuilds the PendingIntent and schedules from
     * the stored date.
     */
    fun renewAlarm(alarmNotification: AlarmNotification) {
        cancelAlarm(alarmNotification.alarmNotificationId)
        alarmNotification.date?.let {
            val currentCalendar = Calendar.getInstance()
            val alarmCalendar = Calendar.getInstance().apply {
                time = alarmNotification.date
                set(Calendar.HOUR_OF_DAY, alarmNotification.hour)
                set(Calendar.MINUTE, alarmNotification.min)
            }
            if (currentCalendar.after(alarmCalendar)) {
                return
            }
        }
        val pendingIntent =
            createReceiverPendingIntent(
                alarmNotification.alarmNotificationId,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        setAlarm(
            alarmNotification.alarmNotificationId,
            alarmNotification.hour,
            alarmNotification.min,
            weekDays = alarmNotification.weekDays,
            currentDate = alarmNotification.date,
            receiverIntent = pendingIntent
        )
    }

    /**
     * True when a PendingIntent with this request code and receiver Intent exists; FLAG_NO_CREATE
     * makes the lookup return null instead of creating one.
     */
    fun alarmExist(requestCode: Int): Boolean {
        return getReceiverPendingIntent(
            requestCode,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) != null
    }

    fun cancelAlarm(requestCode: Int) {
        val pendingIntent = getReceiverPendingIntent(
            requestCode,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        // With no matching PendingIntent there is nothing to cancel, so it returns without
        // creating one.
        pendingIntent ?: return
        alarmManager.cancel(pendingIntent)
    }

    /**
     * Starts at the date's day at hour:min with zeroed seconds, moves it to today or later in
     * steps of daysSkip, and sets one alarm for that time; the occurrence after it has to be
     * scheduled by a later call.
     */
    fun setRepeatingDaysAlarm(
        requestCode: Int,
        date: Date,
        hour: Int,
        min: Int,
        daysSkip: Int,
        receiverIntent: PendingIntent? = null
    ) {
        val pendingIntent = receiverIntent ?: createReceiverPendingIntent(
            requestCode,
            0
        )
        val calendar = calendar
        calendar.apply {
            time = date
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, min)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)

            // Steps forward by daysSkip until the day reaches today. For example, with start day
            // 10, today 17 and step 3, it goes 13, 16, 19.
            while (dayNumber < Calendar.getInstance().dayNumber) {
                add(Calendar.DAY_OF_YEAR, daysSkip)
            }
            // Landing on today with isTimeNotPassed(hour, min) false takes one more step: with a
            // start day of 17 equal to today and a step of 3, it gives day 20.
            if (dayNumber == Calendar.getInstance().dayNumber && !isTimeNotPassed(hour, min)
            ) {
                add(Calendar.DAY_OF_YEAR, daysSkip)
            }
            // setAndAllowWhileIdle may deliver after timeInMillis but can fire during Doze;
            // RTC_WAKEUP reads the time as wall-clock millis and wakes the device.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                timeInMillis,
                pendingIntent
            )
        }
    }

    /**
     * Month counterpart of setRepeatingDaysAlarm; add(MONTH) clamps the day to the month's length,
     * so a start on the 31st that steps through February goes on from the 28th or 29th.
     */
    fun setRepeatingMonthsAlarm(
        requestCode: Int,
        date: Date,
        hour: Int,
        min: Int,
        monthsToSkip: Int,
        receiverIntent: PendingIntent? = null
    ) {
        val pendingIntent = receiverIntent ?: createReceiverPendingIntent(
            requestCode,
            0
        )
        val calendar = calendar
        calendar.apply {
            time = date
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, min)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)

            // The same stepping on MONTH, which is zero-based. For example, with start 1, today 5
            // and step 2, it goes 3, 5.
            while (monthNumber < Calendar.getInstance().monthNumber) {
                add(Calendar.MONTH, monthsToSkip)
            }
            // Compares the full instant, so a landing month equal to the current one whose day and
            // time have passed takes one more step: a start on the 3rd with step 2, checked on the
            // 10th of that month, moves two months on.
            if (before(Calendar.getInstance())) {
                add(Calendar.MONTH, monthsToSkip)
            }
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                timeInMillis,
                pendingIntent
            )
        }
    }

    fun setRepeatingYearsAlarm(
        requestCode: Int,
        date: Date,
        hour: Int,
        min: Int,
        yearsToSkip: Int,
        receiverIntent: PendingIntent? = null
    ) {
        val pendingIntent = receiverIntent ?: createReceiverPendingIntent(
            requestCode,
            0
        )
        val calendar = calendar
        calendar.apply {
            time = date
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, min)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)

            // Only the year field is compared here: with start year Y, current year Y+5 and step
            // 2, it goes Y+2, Y+4, Y+6.
            while (get(Calendar.YEAR) < Calendar.getInstance().get(Calendar.YEAR)) {
                add(Calendar.YEAR, yearsToSkip)
            }
            // Adds a step only when the landing year is the current one and the date has passed; a
            // start on February 29 moves to February 28 in non-leap years.
            if (before(Calendar.getInstance())) {
                add(Calendar.YEAR, yearsToSkip)
            }

            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                timeInMillis,
                pendingIntent
            )
        }
    }

    /**
     * Takes the step from periodic text ending in "day": "3day" gives 3, while "day" or "3days"
     * gives null and sets nothing; a null date returns before scheduling.
     */
    fun renewDaysRepeatingAlarm(alarmNotification: AlarmNotification) {
        cancelAlarm(alarmNotification.alarmNotificationId)
        val pendingIntent = createReceiverPendingIntent(
            alarmNotification.alarmNotificationId,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val date = alarmNotification.date
        date ?: return
        val days = alarmNotification.periodic.removeSuffix("day").toIntOrNull()
        if (days != null) {
            setRepeatingDaysAlarm(
                requestCode = alarmNotification.alarmNotificationId,
                date = date,
                hour = alarmNotification.hour,
                min = alarmNotification.min,
                daysSkip = days,
                receiverIntent = pendingIntent
            )
        }
    }

    /**
     * Same flow with a "month" suffix, so "2month" steps two months at a time.
     */
    fun renewMonthsRepeatingAlarm(alarmNotification: AlarmNotification) {
        cancelAlarm(alarmNotification.alarmNotificationId)
        val pendingIntent = createReceiverPendingIntent(
            alarmNotification.alarmNotificationId,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val date = alarmNotification.date
        date ?: return
        val months = alarmNotification.periodic.removeSuffix("month").toIntOrNull()
        if (months != null) {
            setRepeatingMonthsAlarm(
                requestCode = alarmNotification.alarmNotificationId,
                date = date,
                hour = alarmNotification.hour,
                min = alarmNotification.min,
                monthsToSkip = months,
                receiverIntent = pendingIntent
            )
        }
    }

    /**
     * Same flow with a "year" suffix, so "1year" repeats every year.
     */
    fun renewYearlyRepeatingAlarm(alarmNotification: AlarmNotification) {
        cancelAlarm(alarmNotification.alarmNotificationId)
        val pendingIntent = createReceiverPendingIntent(
            alarmNotification.alarmNotificationId,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val date = alarmNotification.date
        date ?: return
        val years = alarmNotification.periodic.removeSuffix("year").toIntOrNull()
        if (years != null) {
            setRepeatingYearsAlarm(
                requestCode = alarmNotification.alarmNotificationId,
                date = date,
                hour = alarmNotification.hour,
                min = alarmNotification.min,
                yearsToSkip = years,
                receiverIntent = pendingIntent
            )
        }
    }

    /**
     * Shared exact path for one-time and weekday alarms. When currentDate is given and that day at
     * hour:min is already past, it returns without setting anything. Otherwise
     * getTimeExactForAlarmInMilliseconds turns the time, weekdays and date into the trigger
     * instant, and setExactAndAllowWhileIdle fires at it even during Doze.
     */
    private fun setAlarm(
        requestCode: Int,
        hour: Int,
        min: Int,
        weekDays: List<Int>,
        currentDate: Date? = null,
        receiverIntent: PendingIntent? = null
    ) {
        currentDate?.let {
            val currentCalendar = Calendar.getInstance()
            val alarmCalendar = Calendar.getInstance().apply {
                time = currentDate
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, min)
            }
            if (currentCalendar.after(alarmCalendar)) {
                return
            }
        }
        // A PendingIntent passed in by the caller is used as it is; otherwise one is fetched or
        // created with flag 0.
        val pendingIntent = receiverIntent ?: createReceiverPendingIntent(
            requestCode,
            0
        )
        val calendar = calendar
        val timeExactForAlarmInMilliseconds =
            calendar.getTimeExactForAlarmInMilliseconds(hour, min, weekDays, currentDate)
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            timeExactForAlarmInMilliseconds,
            pendingIntent
        )
    }

    /**
     * Builds the same Intent as getReceiverPendingIntent but returns non-null, for callers that
     * pass no FLAG_NO_CREATE, where getBroadcast returns or creates one; FLAG_IMMUTABLE is always
     * added.
     */
    private fun createReceiverPendingIntent(requestCode: Int, flag: Int): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            Intent(context, SchedulerReceiver::class.java).putExtra(ALLDONE_ALARM_RECEIVER_INTENT_ID, requestCode),
            flag or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Nullable counterpart for use with FLAG_NO_CREATE, where getBroadcast returns null if no
     * matching PendingIntent exists.
     */
    private fun getReceiverPendingIntent(requestCode: Int, flag: Int): PendingIntent? {
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            Intent(context, SchedulerReceiver::class.java).putExtra(ALLDONE_ALARM_RECEIVER_INTENT_ID, requestCode),
            flag or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
