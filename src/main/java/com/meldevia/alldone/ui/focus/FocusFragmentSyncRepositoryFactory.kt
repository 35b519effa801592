/*
 * Builds a new SyncRepository on each call, backed by the allDoneApi held in NetworkManager.
 */
package com.meldevia.alldone.ui.focus

import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.SyncRepository

internal object FocusFragmentSyncRepositoryFactory : () -> SyncRepository {
    override fun invoke(): SyncRepository {
        return SyncRepository(NetworkManager.allDoneApi)
    }
}
