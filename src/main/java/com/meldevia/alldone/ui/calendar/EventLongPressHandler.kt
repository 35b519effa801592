/*
 * Turns a long press on a week view event into a coroutine on the fragment's lifecycle scope that
 * runs EventLongPressDeleter; the position argument is ignored.
 */
package com.meldevia.alldone.ui.calendar

import androidx.lifecycle.lifecycleScope
import com.meldevia.alldone.ui.calendar.weekView.WeekViewEvent
import kotlinx.coroutines.launch

internal class EventLongPressHandler(
    private val fragment: CalendarFragment,
    private val event: WeekViewEvent,
) : (Int) -> Unit {
    override fun invoke(position: Int) {
        fragment.lifecycleScope.launch {
            EventLongPressDeleter(fragment, event).delete()
        }
    }
}
