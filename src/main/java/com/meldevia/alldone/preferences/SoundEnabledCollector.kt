/*
 * Reads USER_SOUND_SELECTED from each Preferences snapshot and emits it, or "none" when the key is
 * unset, so collectors always get a non-null string.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import com.meldevia.alldone.preferences.UserPreferencesRepository.PreferencesKeys.USER_SOUND_SELECTED
import kotlinx.coroutines.flow.FlowCollector

class SoundEnabledCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[USER_SOUND_SELECTED] ?: "none")
    }
}
