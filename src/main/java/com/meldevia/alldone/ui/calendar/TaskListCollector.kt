/*
 * Takes each emitted task list and keeps only non-null tasks that have a start date. It replaces
 * the fragment's task list with them and refreshes all calendar views.
 */
package com.meldevia.alldone.ui.calendar

import com.meldevia.alldone.model.Task
import kotlinx.coroutines.flow.FlowCollector
import java.util.Date

internal class TaskListCollector(private val fragment: CalendarFragment) : FlowCollector<List<Task?>> {
    override suspend fun emit(value: List<Task?>) {
        // Falls back to the current moment when no date has been chosen yet.
        if (fragment.selectedDate == null) {
            fragment.selectedDate = Date()
        }
        val filtered =
            value
                .filter { t -> t?.startDate != null }
                .filterNotNull()
        fragment.listOfTasks.clear()
        fragment.listOfTasks.addAll(filtered)
        fragment.updateAllCalendarViewsList()
    }
}
