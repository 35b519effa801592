package com.meldevia.alldone.ui.calendar.dayView

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.Date

/**
 * One cell per date. The view type of a cell is the layout the [CalendarViewManager] picks for it,
 * so a cell is inflated again when its layout changes (selected, or a different number of tasks).
 */
class SingleRowCalendarAdapter(
    private val dates: List<Date>,
    private val calendar: SingleRowCalendar
) : RecyclerView.Adapter<SingleRowCalendarAdapter.CalendarViewHolder>() {

    class CalendarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount() = dates.size

    override fun getItemViewType(position: Int): Int =
        calendar.calendarViewManager!!.setCalendarViewResourceId(position, dates[position], position == calendar.selectedPosition)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CalendarViewHolder =
        CalendarViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: CalendarViewHolder, position: Int) {
        val date = dates[position]
        calendar.calendarViewManager!!.bindDataToCalendarView(holder, date, position, position == calendar.selectedPosition)
        holder.itemView.setOnClickListener {
            val current = holder.bindingAdapterPosition
            if (current != RecyclerView.NO_POSITION) calendar.select(current)
        }
    }
}
