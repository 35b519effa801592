/*
 * Orders week view events by myday in descending order: a larger myday sorts first, and equal
 * values compare as zero.
 */
package com.meldevia.alldone.ui.calendar.weekView

object MoreEventsComparator2 : (WeekViewEvent, WeekViewEvent) -> Int {
    override fun invoke(event: WeekViewEvent, other: WeekViewEvent): Int {
        return when {
            event.myday == other.myday -> {
                0
            }
            event.myday > other.myday -> {
                -1
            }
            else -> {
                1
            }
        }
    }
}
