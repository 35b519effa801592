package com.meldevia.alldone.ui.calendar

import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.repository.TaskRepository

/**
 * Builds a new TaskRepository on the DAO from DatabaseManager each time it is invoked.
 */
internal object TaskRepositoryProvider : () -> TaskRepository {
    override fun invoke(): TaskRepository = TaskRepository(DatabaseManager.provideTaskDao())
}
