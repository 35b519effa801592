package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class IsAmPmFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect {
            // A missing key reads as true, so an unset preference emits true.
            val preferences = it[UserPreferencesRepository.PreferencesKeys.USER_AM_PM] ?: true
            collector.emit(preferences)
        }
    }
}
