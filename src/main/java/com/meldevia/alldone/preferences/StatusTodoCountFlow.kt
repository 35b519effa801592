package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforma las [Preferences] emitidas por la fuente de datos en el recuento de tareas pendientes
 * antes de su emisión al colector
 */
class StatusTodoCountFlow(private val upstream: Flow<Preferences>) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each call wraps the downstream collector anew, so separate collections read upstream
        // independently.
        upstream.collect(StatusTodoCountCollector(collector))
    }

}
