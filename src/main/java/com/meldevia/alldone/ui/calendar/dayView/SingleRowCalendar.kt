package com.meldevia.alldone.ui.calendar.dayView

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.meldevia.alldone.ui.calendar.DateUtils
import java.util.Date

/**
 * A horizontal strip of days: [pastDaysCount] days before today, today, and [futureDaysCount]
 * days after it, so today sits at position [pastDaysCount]. Set the managers and counts, then
 * call [init].
 */
class SingleRowCalendar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    var calendarViewManager: CalendarViewManager? = null
    var calendarChangesObserver: CalendarChangesObserver? = null
    var calendarSelectionManager: CalendarSelectionManager? = null
    var futureDaysCount = 30
    var pastDaysCount = 0

    /** Position of the selected day, or NO_POSITION. */
    var selectedPosition = NO_POSITION
        private set

    private var dates: List<Date> = emptyList()

    fun init() {
        dates = DateUtils.getDates(pastDaysCount, futureDaysCount, true)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        adapter = SingleRowCalendarAdapter(dates, this)
    }

    /** Selects the day at [position] if the selection manager lets it, and tells the observer. */
    fun select(position: Int) {
        val date = dates.getOrNull(position) ?: return
        if (calendarSelectionManager?.canBeItemSelected(position, date) == false) return
        val old = selectedPosition
        selectedPosition = position
        if (old != NO_POSITION) adapter?.notifyItemChanged(old)
        adapter?.notifyItemChanged(position)
        calendarChangesObserver?.whenSelectionChanged(true, position, date)
    }
}
