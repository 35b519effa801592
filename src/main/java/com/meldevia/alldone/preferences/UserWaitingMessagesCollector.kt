/*
 * Used by UserWaitingMessagesFlow to turn each Preferences snapshot into the USER_WAITING_MESSAGES
 * count for the wrapped collector.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UserWaitingMessagesCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {

    /**
     * If the key is absent, zero is emitted.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(value[UserPreferencesRepository.PreferencesKeys.USER_WAITING_MESSAGES] ?: 0)

}
