/*
 * Checks the date arithmetic under the calendar's views without starting the app: the day strip's
 * date list, the month page grid and its events, the week view's month loading, and the strip cell
 * layouts. Robolectric supplies a plain Application for the month page's context. The month test
 * sets the default locale so the week start is fixed, and it restores the locale afterwards.
 */
package com.meldevia.alldone.calendar

import android.content.Context
import com.meldevia.alldone.R
import com.meldevia.alldone.ui.calendar.CalendarHelper
import com.meldevia.alldone.ui.calendar.DateUtils
import com.meldevia.alldone.ui.calendar.monthView.DayMonthly
import com.meldevia.alldone.ui.calendar.monthView.Event
import com.meldevia.alldone.ui.calendar.monthView.MonthlyCalendar
import com.meldevia.alldone.ui.calendar.monthView.MonthlyCalendarImpl
import com.meldevia.alldone.ui.calendar.weekView.MonthLoader
import com.meldevia.alldone.ui.calendar.weekView.WeekViewEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/** The date rules the calendar's views rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CalendarDateRulesTest {

    @Test
    fun dayStripRunsFromPastDaysToFutureDaysWithTodayAtPastCount() {
        // 7 past days, today and 120 future days give 128 dates, with today at index 7.
        val dates = DateUtils.getDates(7, 120, true)
        assertEquals(128, dates.size)
        val today = Calendar.getInstance()
        val seventh = Calendar.getInstance().apply { time = dates[7] }
        assertEquals(today.get(Calendar.DAY_OF_YEAR), seventh.get(Calendar.DAY_OF_YEAR))
        // Strictly increasing, with no repeated or out-of-order day.
        assertTrue(dates.zipWithNext().all { (a, b) -> a.before(b) })
    }

    @Test
    fun monthPageHas42DaysFromTheWeekOfTheFirstWithEventsOnTheirDay() {
        val locale = Locale.getDefault()
        // In the US locale, weeks start on Sunday; the finally restores the locale for later
        // tests.
        Locale.setDefault(Locale.US)
        try {
            var days = emptyList<DayMonthly>()
            // The callback keeps only the days from the call that has checkedEvents set; its
            // parameter days hides the outer variable, so the days go to the daysShown field.
            val page = MonthlyCalendarImpl(object : MonthlyCalendar {
                override fun updateMonthlyCalendar(context: Context, month: String, days: List<DayMonthly>, checkedEvents: Boolean, currTargetDate: Date) {
                    if (checkedEvents) days.also { shown -> daysShown = shown }
                }
            }, RuntimeEnvironment.getApplication())
            val march15 = GregorianCalendar(2026, Calendar.MARCH, 15, 9, 30).time
            page.updateMonthlyCalendar(listOf(Event(1, march15, march15, "dentist", "", 0, 0, 0, null, 0, 0, 0)), march15)
            days = daysShown

            assertEquals(42, days.size)
            // March 1st 2026 is a Sunday, the first day of the week in the US
            assertEquals("2026-03-01", days[0].code)
            // The 42 cells run from March 1 to April 11, which is 31 March days plus 11 April
            // days.
            assertEquals(31, days.count { it.isThisMonth })
            // Only the 15th holds the event.
            assertEquals(listOf("2026-03-15"), days.filter { it.dayEvents.isNotEmpty() }.map { it.code })
            assertEquals("2026-04-11", days.last().code)
        } finally {
            Locale.setDefault(locale)
        }
    }

    /**
     * A field rather than a local variable, so the anonymous callback above can write it.
     */
    private var daysShown = emptyList<DayMonthly>()

    @Test
    fun weekViewLoadsByCalendarMonthAndTellsTheListenerTheOneBasedMonth() {
        var asked: Pair<Int, Int>? = null
        val loader = MonthLoader(object : MonthLoader.MonthChangeListener {
            override fun onMonthChange(newYear: Int, newMonth: Int): List<WeekViewEvent> {
                // Records the year and month the loader passes, to compare with Calendar's
                // zero-based MARCH.
                asked = newYear to newMonth
                return emptyList()
            }
        })
        val lastOfMarch = GregorianCalendar(2026, Calendar.MARCH, 31)
        // The last day of March is turned into a period index and loaded, which should ask for
        // month 3 of 2026.
        loader.onLoad(loader.toWeekViewPeriodIndex(lastOfMarch).toInt())
        assertEquals(2026 to 3, asked)
    }

    @Test
    fun stripCellLayoutFollowsSelectionAndTaskCount() {
        // No selection and no tasks give the plain cell; a count of 2, or a selected day with 9
        // tasks, give the special layouts.
        assertEquals(R.layout.calendar_item, CalendarHelper.getCalendarLayout(false, 0))
        assertEquals(R.layout.second_special_calendar_item, CalendarHelper.getCalendarLayout(false, 2))
        assertEquals(R.layout.third_special_selected_calendar_item, CalendarHelper.getCalendarLayout(true, 9))
    }
}
