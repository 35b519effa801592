package com.meldevia.alldone.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.meldevia.alldone.db.dao.TaskDao
import com.meldevia.alldone.db.entity.TaskEntity
import java.util.Date

/**
 * The local task store. Dates are kept as epoch milliseconds; the enum columns are stored by name.
 */
@Database(entities = [TaskEntity::class], version = 1, exportSchema = false)
@TypeConverters(DateConverter::class)
abstract class AllDoneDatabase : RoomDatabase() {
    abstract fun taskDao(): TaskDao
}

class DateConverter {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun toTimestamp(date: Date?): Long? = date?.time
}
