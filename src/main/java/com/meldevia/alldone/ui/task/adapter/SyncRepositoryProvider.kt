/*
 * Creates a new SyncRepository on every call, wrapping NetworkManager's shared allDoneApi.
 */
package com.meldevia.alldone.ui.task.adapter

import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.SyncRepository

object SyncRepositoryProvider : () -> SyncRepository {
    override fun invoke(): SyncRepository {
        val api = NetworkManager.allDoneApi
        return SyncRepository(api)
    }
}
