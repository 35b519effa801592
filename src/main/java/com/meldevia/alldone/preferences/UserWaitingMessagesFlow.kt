package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforma las [Preferences] emitidas por la fuente de datos en el número de mensajes en espera
 * antes de su emisión al colector
 */
class UserWaitingMessagesFlow(private val upstream: Flow<Preferences>) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each Preferences snapshot becomes exactly one Int, and upstream waits while the
        // collector handles it.
        upstream.collect(UserWaitingMessagesCollector(collector))
    }

}
