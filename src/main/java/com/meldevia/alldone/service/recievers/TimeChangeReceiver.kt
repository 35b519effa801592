/*
 * Reschedules the app's stored reminders when the system time, date or time zone changes.
 * onReceive filters the broadcast action, and onTimeChanged reads one snapshot of the reminders on
 * an IO coroutine. It then switches to the main dispatcher to pass each reminder to
 * AlarmService.renewAlarm.
 */
package com.meldevia.alldone.service.recievers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.meldevia.alldone.model.AlarmNotification
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.service.AlarmService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * TimeChangeReceiver is a class inherited from BroadcastReceiver which catches TimeZone/Time/Date -Changed alerts and renews
 * all the alarms in the app to set them to ring at correct intervals.
 *
 */
class TimeChangeReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Timber.i("ALARM onRecieve --> ${intent.action}")

        // The three accepted actions all take the same path; any other action is only logged.
        when (intent.action) {
            Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_DATE_CHANGED -> {
                    onTimeChanged(context)
            }
            else -> Timber.w("ALARM onRecieve --> Recieved illegal broadcast!")
        }
    }

    /**
     * Gets current AlarmNotifications from the user preferences and reschedules them
     */
    private fun onTimeChanged(context: Context){
        try {
            val userPreferencesRepository by lazy { UserPreferencesRepository(context) }

            CoroutineScope(Dispatchers.IO).launch {
                // firstOrNull takes a single value from the reminders flow and stops collecting;
                // if the flow ends without emitting, the coroutine returns and nothing is
                // rescheduled.
                val alarmNotifications = userPreferencesRepository.userReminders.firstOrNull() ?: return@launch

                // This child coroutine runs on the main thread, and the outer IO coroutine does
                // not complete until it finishes.
                launch(Dispatchers.Main) {
                    cancelAndResetAlarmNotifications(
                        AlarmService(context),
                        alarmNotifications
                    )
                }
            }
        }catch (e: Exception){
            Timber.e("ALARM onBootComplete: $e")
        }
    }

    /**
     * map is used here only for its side effects, since the caller ignores the returned list of
     * renewAlarm results.
     */
    private fun cancelAndResetAlarmNotifications(alarms: AlarmService, alarmNotifications: List<AlarmNotification>) =
        alarmNotifications.map { alarms.renewAlarm(it) }

    companion object{
        fun build(context: Context) = Intent(context, TimeChangeReceiver::class.java)
    }

}
