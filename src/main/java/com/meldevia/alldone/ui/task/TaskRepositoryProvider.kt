/*
 * Builds a new TaskRepository over the DatabaseManager task DAO each time it is invoked.
 */
package com.meldevia.alldone.ui.task

import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.repository.TaskRepository

private object TaskRepositoryProvider : () -> TaskRepository {
    override fun invoke(): TaskRepository = TaskRepository(DatabaseManager.provideTaskDao())
}
