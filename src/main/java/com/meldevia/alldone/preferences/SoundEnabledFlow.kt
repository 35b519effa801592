/*
 * Turns the upstream Preferences flow into a String flow; collecting it collects upstream through
 * a fresh SoundEnabledCollector, one wrapper per collection.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SoundEnabledFlow(private val upstream: Flow<Preferences>) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SoundEnabledCollector(collector))
    }
}
