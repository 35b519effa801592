/*
 * Used by UserTempFlow to turn each Preferences snapshot into the USER_TEMP string for the wrapped
 * collector.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserTempCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {

    /**
     * If the key is absent, an empty string is emitted.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(value[UserPreferencesRepository.PreferencesKeys.USER_TEMP] ?: "")

}
