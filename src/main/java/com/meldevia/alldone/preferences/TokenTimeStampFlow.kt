/*
 * Wraps upstream Preferences into a Long flow; every collect calls upstream.collect with a new
 * TokenTimeStampCollector, so emissions match upstream one to one.
 */
package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TokenTimeStampFlow(private val upstream: Flow<Preferences>) : Flow<Long> {

    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(TokenTimeStampCollector(collector))
    }
}
