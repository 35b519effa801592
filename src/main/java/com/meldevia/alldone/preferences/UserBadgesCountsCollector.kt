/*
 * Forwards the USER_BADGE_TICKS_COUNTER string from each Preferences snapshot, replacing an absent
 * value with an empty string so the downstream type stays a non-null String.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import com.meldevia.alldone.preferences.UserPreferencesRepository.PreferencesKeys.USER_BADGE_TICKS_COUNTER
import kotlinx.coroutines.flow.FlowCollector

class UserBadgesCountsCollector(private val collector: FlowCollector<String>) :
    FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[USER_BADGE_TICKS_COUNTER] ?: "")
    }
}
