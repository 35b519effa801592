/*
 * Wraps a Boolean collector so that each Preferences snapshot it receives is passed on as the
 * USER_AM_PM value.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AmPmCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {

    /**
     * If the key is absent, false is emitted.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(value[UserPreferencesRepository.PreferencesKeys.USER_AM_PM] ?: false)

}
