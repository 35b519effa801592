package com.meldevia.alldone.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforma las [Preferences] emitidas por la fuente de datos en el número de amigos invitados
 * antes de su emisión al colector
 */
class UsersInvitedFlow(private val upstream: Flow<Preferences>) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        // There is no buffering or conflation here, so a slow collector directly slows upstream
        // emissions.
        upstream.collect(UsersInvitedCollector(collector))
    }

}
