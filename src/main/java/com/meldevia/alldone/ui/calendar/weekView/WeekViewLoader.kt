package com.meldevia.alldone.ui.calendar.weekView

import java.util.Calendar

/**
 * Splits time into periods and loads the events of one period at a time for [WeekView].
 */
interface WeekViewLoader {
    /** The period holding [instance]; the integer part is the period's index. */
    fun toWeekViewPeriodIndex(instance: Calendar): Double

    fun onLoad(periodIndex: Int): List<WeekViewEvent>
}
