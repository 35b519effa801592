/*
 * Shows one month per RecyclerView item. Each bind takes that position's date, sets it as
 * mTargetDate on a new MonthylCalendarImpl-style calculator (MonthlyCalendarImpl), and calls
 * getDays and updateMonthlyCalendar before handing it the tasks through gotEvents. The anonymous
 * MonthlyCalendar passes the resulting days to the item's MonthViewWrapper. updateTasks swaps the
 * shared task list and rebinds every page.
 */
package com.meldevia.alldone.ui.calendar.monthView

import android.content.Context
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.meldevia.alldone.R
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.model.Task
import java.util.Calendar
import java.util.Date

class MonthViewPagerAdapter(
    val listOfDates: List<Date>,
    val listOfTasks: MutableList<Task>,
    val color: Int,
    var callback: (DayMonthly, Boolean) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = listOfDates.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Writes the package-level primaryColor, so the page bound last sets it for every reader.
        primaryColor = color
        val wrapper = holder.itemView.findViewById<MonthViewWrapper>(R.id.calendar_monthly)
        holder.itemView.tag = position

        val monthlyCalendar = object : MonthlyCalendar {
            override fun updateMonthlyCalendar(
                context: Context,
                month: String,
                days: List<DayMonthly>,
                checkedEvents: Boolean,
                currTargetDate: Date
            ) {
                // Short clicks pass false and long clicks pass true as the callback's second
                // argument.
                wrapper.updateDays(days, checkedEvents, {
                    callback(it, false)
                }, {
                    callback(it, true)
                })
            }
        }

        val cal = Calendar.getInstance()
        val monthlyCalculator = MonthlyCalendarImpl(monthlyCalendar, holder.itemView.context)
        monthlyCalculator.mTargetDate = listOfDates[position]
        monthlyCalculator.getDays(false)

        // The non-null assertion relies on mTargetDate still being set after getDays.
        val gCal = monthlyCalculator.mTargetDate!!
        monthlyCalculator.updateMonthlyCalendar(emptyList(), gCal)
        val events = mutableListOf<Event>()
        for (task in listOfTasks) {
            // Tasks without a start date are skipped. The rest end one hour later, so a 09:30
            // start gives a 10:30 end. A task with no bgColor takes WHITE's color resource.
            val start = task.startDate ?: continue
            cal.time = start
            cal.add(Calendar.HOUR, 1)
            events.add(
                Event(
                    task.id.toLong(),
                    task.startDate,
                    cal.time,
                    task.title ?: "",
                    task.task ?: "",
                    0L,
                    0L,
                    0L,
                    null,
                    0,
                    ContextCompat.getColor(
                        holder.itemView.context,
                        task.bgColor?.run { resId } ?: run { BgColor.WHITE.resId }
                    ),
                    0
                )
            )
        }
        monthlyCalculator.gotEvents(events.toList())
    }

    /**
     * Refills the constructor's list in place, so the next bind sees the new tasks.
     * notifyDataSetChanged rebinds all months.
     */
    fun updateTasks(tasks: List<Task>) {
        listOfTasks.clear()
        listOfTasks.addAll(tasks)
        notifyDataSetChanged()
    }
}
