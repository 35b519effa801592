/*
 * Keeps the fragment's date label and selected date in step with the month pager; the middle page
 * stands for the current month and shows today instead of its list entry.
 */
package com.meldevia.alldone.ui.calendar

import androidx.viewpager2.widget.ViewPager2
import java.util.Date

class MonthPageChangeCallback(
    private val dates: List<Date>,
    private val fragment: CalendarFragment
) : ViewPager2.OnPageChangeCallback() {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // With 5 dates, page 2 is the middle.
        val currentPosition = dates.size / 2
        if (position == currentPosition) {
            val currentDate = Date()
            fragment.dateText.text = DateUtils.getCalendarFormat(currentDate)
            fragment.selectedDate = currentDate
        } else {
            val currentDate = dates[position]
            fragment.dateText.text = DateUtils.getCalendarFormat(currentDate)
            fragment.selectedDate = currentDate
        }
    }
}
