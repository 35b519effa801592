package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforma las [Preferences] emitidas por la fuente de datos en el valor temporal del usuario
 * antes de su emisión al colector
 */
class UserTempFlow(private val upstream: Flow<Preferences>) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        // Nothing is cached between calls, so every collection runs the upstream flow again.
        upstream.collect(UserTempCollector(collector))
    }

}
