/*
 * Deletes the task behind a long-pressed week view event. It looks the task up by the event id,
 * deletes it locally, records it as user-deleted, then redraws the week view.
 */
package com.meldevia.alldone.ui.calendar

import com.meldevia.alldone.ui.calendar.weekView.WeekViewEvent
import kotlinx.coroutines.flow.firstOrNull

internal class EventLongPressDeleter(
    private val fragment: CalendarFragment,
    private val event: WeekViewEvent,
) {
    suspend fun delete() {
        // Returns without changes when the flow ends without emitting or emits null.
        val task = fragment.mainViewModel.getTask(event.id.toInt()).firstOrNull() ?: return
        val tasks = listOf(task)
        for (t in tasks) {
            fragment.mainViewModel.deleteTaskLocally(t.id)
        }
        fragment.userPreferences.addUserTasksDeleted(tasks)
        fragment.weekView.notifyDatasetChanged()
    }
}
