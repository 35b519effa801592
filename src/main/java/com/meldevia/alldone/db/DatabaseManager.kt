package com.meldevia.alldone.db

import android.content.Context
import androidx.room.Room
import com.meldevia.alldone.db.dao.TaskDao

/**
 * Holds the one database of the process; App.onCreate opens it before any repository is built.
 */
object DatabaseManager {
    lateinit var allDoneDatabase: AllDoneDatabase

    fun initAllDoneDatabase(context: Context) {
        allDoneDatabase = Room.databaseBuilder(
            context.applicationContext,
            AllDoneDatabase::class.java,
            "alldone_database"
        ).build()
    }

    fun provideTaskDao(): TaskDao = allDoneDatabase.taskDao()

    /**
     * Deletes every row; must run off the main thread.
     */
    fun nukeDb() = allDoneDatabase.clearAllTables()
}
