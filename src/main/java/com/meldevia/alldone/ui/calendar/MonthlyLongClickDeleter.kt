/*
 * Deletes the tasks checked in the fragment's monthly long-click list and records them as
 * user-deleted. It then rebuilds that list from the remaining tasks and hides the month bottom
 * sheet.
 */
package com.meldevia.alldone.ui.calendar

import com.google.android.material.bottomsheet.BottomSheetBehavior

internal class MonthlyLongClickDeleter(private val fragment: CalendarFragment) {
    suspend fun delete() {
        val adapter = fragment.monthlyLongClickTasksAdapter
        // Positions are mapped to tasks before the selection is cleared, so they must still index
        // adapter.items correctly at this point.
        val tasksSelected = adapter.arrayOfSelectedItems.map { adapter.items[it] }
        val allTasksFiltered = ArrayList(adapter.items)
        for (t in tasksSelected) {
            allTasksFiltered.remove(t)
            fragment.mainViewModel.deleteTaskLocally(t.id)
        }
        adapter.arrayOfSelectedItems.clear()
        fragment.userPreferences.addUserTasksDeleted(tasksSelected)
        fragment.initMonthlyLongClick(allTasksFiltered)
        fragment.monthTasksBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }
}
