/*
 * Used by UsersInvitedFlow to turn each Preferences snapshot into the USER_INVITED_FRIENDS count
 * for the wrapped collector.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UsersInvitedCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {

    /**
     * If the key is absent, zero is emitted.
     */
    override suspend fun emit(value: Preferences) =
        collector.emit(value[UserPreferencesRepository.PreferencesKeys.USER_INVITED_FRIENDS] ?: 0)

}
