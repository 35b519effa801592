/*
 * Deletes each task whose position is selected in a DeletedAdapter, clears that selection and
 * records the tasks as user-deleted; no list refresh happens here.
 */
package com.meldevia.alldone.ui.calendar

import com.meldevia.alldone.ui.deleted.DeletedAdapter

internal class SelectedTasksDeleter(private val adapter: DeletedAdapter, private val fragment: CalendarFragment) {
    suspend fun delete() {
        val tasksSelected = adapter.arrayOfSelectedItems.map { adapter.items[it] }
        for (t in tasksSelected) {
            fragment.mainViewModel.deleteTaskLocally(t.id)
        }
        adapter.arrayOfSelectedItems.clear()
        fragment.userPreferences.addUserTasksDeleted(tasksSelected)
    }
}
