/*
 * Turns each preferences snapshot into a list of AlarmNotification by parsing the JSON text stored
 * under USER_REMINDERS with the repository's Gson instance, emitting one list per snapshot.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import com.google.gson.reflect.TypeToken
import com.meldevia.alldone.model.AlarmNotification
import java.lang.reflect.Type
import java.util.Calendar
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class UserRemindersFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<List<AlarmNotification>> {

    override suspend fun collect(collector: FlowCollector<List<AlarmNotification>>) {
        flow.collect(object : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                var reminders: List<AlarmNotification>
                // The TypeToken keeps the generic element type, which Gson needs to build
                // AlarmNotification objects rather than untyped maps.
                val type: Type =
                    object : TypeToken<List<AlarmNotification>>() {}.type
                try {

                    //Fetch the reminders from preferences
                    val remindersString = value[UserPreferencesRepository.PreferencesKeys.USER_REMINDERS]
                    // A missing key is parsed as "[]", which yields an empty list.
                    reminders = repository.gson
                        .fromJson(remindersString ?: "[]", type)

                } catch (e: Exception) {
                    // Parse failures are logged and emit an empty list rather than
                    // ending the flow.
                    Timber.e("getUserReminders ${e.message}")
                    reminders = emptyList()
                }

                // The emit sits outside the try, so an exception thrown by the downstream
                // collector is not caught and logged as a parse failure.
                collector.emit(reminders)
            }
        })
    }
}
