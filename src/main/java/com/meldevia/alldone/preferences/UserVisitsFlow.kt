package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforma las [Preferences] emitidas por la fuente de datos en el conjunto de visitas del usuario
 * antes de su emisión al colector
 */
class UserVisitsFlow(private val upstream: Flow<Preferences>) : Flow<Set<String>> {

    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Suspends until upstream ends, and upstream exceptions reach the caller of collect
        // unchanged.
        upstream.collect(UserVisitsCollector(collector))
    }

}
