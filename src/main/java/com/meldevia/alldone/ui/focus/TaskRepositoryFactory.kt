/*
 * Builds a new TaskRepository over the DAO from DatabaseManager each time it is invoked.
 */
package com.meldevia.alldone.ui.focus

import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.repository.TaskRepository

internal object TaskRepositoryFactory : () -> TaskRepository {
    override fun invoke(): TaskRepository = TaskRepository(DatabaseManager.provideTaskDao())
}
