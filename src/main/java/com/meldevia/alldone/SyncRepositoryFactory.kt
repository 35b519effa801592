/*
 * Creates a new SyncRepository over the network manager's API on every invocation.
 */
package com.meldevia.alldone

import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.SyncRepository

internal object SyncRepositoryFactory : () -> SyncRepository {
    override fun invoke(): SyncRepository = SyncRepository(NetworkManager.allDoneApi)
}
