/*
 * A singleton function object that builds a new TaskRepository over the DatabaseManager task DAO
 * on each call.
 */
package com.meldevia.alldone.ui.task

import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.repository.TaskRepository

object TaskRepositoryFactory : (()-> TaskRepository){
    override fun invoke(): TaskRepository {
        val dao = DatabaseManager.provideTaskDao()
        return TaskRepository(dao)
    }
}
