/*
 * Exposes the pomodoro settings as a Flow<String>; each collect delegates to upstream.collect with
 * its own PomodoroSettingsCollector, one emission per snapshot.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PomodoroSettingsFlow(private val upstream: Flow<Preferences>) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(PomodoroSettingsCollector(collector))
    }
}
