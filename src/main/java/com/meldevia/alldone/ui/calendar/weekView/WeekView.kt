package com.meldevia.alldone.ui.calendar.weekView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Shows [numberOfVisibleDays] days side by side from the first visible day: a header row with
 * each day's name and date, a column of hour labels, a grid of [hourHeight] per hour and the
 * events of those days drawn as blocks. Events come from the month loader, one month at a time,
 * and are kept until [notifyDatasetChanged]. A tap on an event, on a day header or on an empty
 * slot, and a long press on an event or an empty slot, go to their listeners. Dragging
 * sideways moves by whole days, dragging up or down scrolls the hours.
 */
class WeekView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    interface EventClickListener {
        fun onEventClick(event: WeekViewEvent?, eventRect: RectF?)
    }

    interface EventLongPressListener {
        fun onEventLongPress(event: WeekViewEvent?, eventRect: RectF?)
    }

    interface EmptyViewClickListener {
        fun onEmptyViewClicked(time: Calendar?)
    }

    interface EmptyViewLongPressListener {
        fun onEmptyViewLongPress(time: Calendar?)
    }

    interface ScrollListener {
        fun onFirstVisibleDayChanged(newFirstVisibleDay: Calendar?, oldFirstVisibleDay: Calendar?)
    }

    interface WeekDayClickListener {
        fun onWeekDayClick(time: Calendar?)
    }

    var numberOfVisibleDays = 3
        set(value) {
            field = value
            invalidate()
        }
    var hourHeight = 50
        set(value) {
            field = value
            invalidate()
        }
    var eventLongPressListener: EventLongPressListener? = null
    var emptyViewClickListener: EmptyViewClickListener? = null
    var emptyViewLongPressListener: EmptyViewLongPressListener? = null
    var scrollListener: ScrollListener? = null

    private var eventClickListener: EventClickListener? = null
    private var weekDayClickListener: WeekDayClickListener? = null
    private var weekViewLoader: WeekViewLoader? = null
    private var dateTimeInterpreter: DateTimeInterpreter? = null
    private var isAmPm = false

    private var textSize = 24f
    private var eventTextSize = 24f
    private var eventCornerRadius = 0f
    /** The smallest height an event block is drawn with, so a short event keeps room for its text. */
    private var allDayEventHeight = 40
    private var eventTextColor = Color.BLACK
    private var todayBackgroundColor = Color.LTGRAY
    private var todayHeaderTextColor = Color.BLUE
    private var headerColumnTextColor = Color.BLACK
    private var headerRowBackgroundColor = Color.WHITE
    private var hourSeparatorColor = Color.LTGRAY
    /** Typeface 0 draws the header and the events, typeface 1 the hour labels. */
    private val typefaces = arrayOfNulls<Typeface>(2)

    private val firstVisibleDay: Calendar = today()
    private var selectedDate: Date? = null
    private var scrollOffsetY = 0f
    private var dragX = 0f
    private var isDraggingSideways: Boolean? = null
    private val loadedPeriods = HashMap<Int, List<WeekViewEvent>>()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            dragX = 0f
            isDraggingSideways = null
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (isDraggingSideways == null) isDraggingSideways = abs(distanceX) > abs(distanceY)
            if (isDraggingSideways == true) {
                dragX += distanceX
            } else {
                scrollOffsetY = (scrollOffsetY + distanceY).coerceIn(0f, maxScrollY())
                invalidate()
            }
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (e.x < timeColumnWidth()) return false
            if (e.y < headerHeight()) {
                weekDayClickListener?.onWeekDayClick(dayAt(e.x))
                return true
            }
            val hit = eventAt(e.x, e.y)
            if (hit != null) {
                eventClickListener?.onEventClick(hit.second, hit.first)
            } else {
                emptyViewClickListener?.onEmptyViewClicked(timeAt(e.x, e.y))
            }
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            if (e.x < timeColumnWidth() || e.y < headerHeight()) return
            val hit = eventAt(e.x, e.y)
            if (hit != null) {
                eventLongPressListener?.onEventLongPress(hit.second, hit.first)
            } else {
                emptyViewLongPressListener?.onEmptyViewLongPress(timeAt(e.x, e.y))
            }
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(true)
        val handled = gestureDetector.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP && isDraggingSideways == true) {
            val days = (dragX / dayWidth()).roundToInt()
            if (days != 0) moveFirstVisibleDay(days)
            isDraggingSideways = null
        }
        return handled || super.onTouchEvent(event)
    }

    fun setAmPm(isAmPm: Boolean) {
        this.isAmPm = isAmPm
        invalidate()
    }

    fun setTextSize(size: Int) {
        textSize = size.toFloat()
        invalidate()
    }

    fun setEventTextSize(size: Int) {
        eventTextSize = size.toFloat()
        invalidate()
    }

    fun setEventCornerRadius(radius: Int) {
        eventCornerRadius = radius.toFloat()
        invalidate()
    }

    fun setAllDayEventHeight(height: Int) {
        allDayEventHeight = height
        invalidate()
    }

    fun setfont(typeface: Typeface?, index: Int) {
        typefaces[index] = typeface
        invalidate()
    }

    fun setEventTextColor(color: Int) {
        eventTextColor = color
        invalidate()
    }

    fun setTodayBackgroundColor(color: Int) {
        todayBackgroundColor = color
        invalidate()
    }

    fun setTodayHeaderTextColor(color: Int) {
        todayHeaderTextColor = color
        invalidate()
    }

    fun setHeaderColumnTextColor(color: Int) {
        headerColumnTextColor = color
        invalidate()
    }

    fun setHeaderRowBackgroundColor(color: Int) {
        headerRowBackgroundColor = color
        invalidate()
    }

    fun setHourSeparatorColor(color: Int) {
        hourSeparatorColor = color
        invalidate()
    }

    fun setOnEventClickListener(listener: EventClickListener) {
        eventClickListener = listener
    }

    fun setOnWeekDyClickListener(listener: WeekDayClickListener) {
        weekDayClickListener = listener
    }

    fun setMonthChangeListener(listener: MonthLoader.MonthChangeListener) {
        weekViewLoader = MonthLoader(listener)
        notifyDatasetChanged()
    }

    fun setDateTimeInterpreter(interpreter: DateTimeInterpreter) {
        dateTimeInterpreter = interpreter
        invalidate()
    }

    /** Marks [date]'s day in the header. */
    fun setSelectedDate(date: Date) {
        selectedDate = date
        invalidate()
    }

    /** Makes the day of [date] the first visible day. */
    fun goToDate(date: Calendar) {
        val old = firstVisibleDay.clone() as Calendar
        firstVisibleDay.timeInMillis = date.timeInMillis
        toMidnight(firstVisibleDay)
        if (!isSameDay(old, firstVisibleDay)) scrollListener?.onFirstVisibleDayChanged(firstVisibleDay.clone() as Calendar, old)
        invalidate()
    }

    fun goToToday() = goToDate(Calendar.getInstance())

    /** Scrolls so that [hour] (0 to 24, fractions allowed) is at the top of the grid. */
    fun goToHour(hour: Double) {
        scrollOffsetY = (hour * hourHeight).toFloat().coerceIn(0f, maxScrollY())
        invalidate()
    }

    /** Drops the loaded events; they are loaded again from the month loader when needed. */
    fun notifyDatasetChanged() {
        loadedPeriods.clear()
        invalidate()
    }

    /** The days shown, from the first visible one. */
    private fun visibleDays(): List<Calendar> = (0 until numberOfVisibleDays).map { i ->
        (firstVisibleDay.clone() as Calendar).apply { add(Calendar.DATE, i) }
    }

    /** The events of the visible days with the rectangles they are drawn in. */
    fun eventRects(): List<Pair<RectF, WeekViewEvent>> {
        val result = ArrayList<Pair<RectF, WeekViewEvent>>()
        visibleDays().forEachIndexed { index, day ->
            val left = timeColumnWidth() + index * dayWidth()
            for (event in eventsOf(day)) {
                val startMinutes = event.startTime.get(Calendar.HOUR_OF_DAY) * 60 + event.startTime.get(Calendar.MINUTE)
                val endMinutes = if (isSameDay(event.startTime, event.endTime)) {
                    event.endTime.get(Calendar.HOUR_OF_DAY) * 60 + event.endTime.get(Calendar.MINUTE)
                } else 24 * 60
                val top = headerHeight() - scrollOffsetY + startMinutes * hourHeight / 60f
                val bottom = maxOf(headerHeight() - scrollOffsetY + endMinutes * hourHeight / 60f, top + allDayEventHeight)
                result.add(RectF(left + 1, top, left + dayWidth() - 1, bottom) to event)
            }
        }
        return result
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val interpreter = interpreter()
        val days = visibleDays()
        val now = Calendar.getInstance()
        val timeWidth = timeColumnWidth()
        val header = headerHeight()

        // Today's column and the hour lines
        days.forEachIndexed { index, day ->
            if (isSameDay(day, now)) {
                paint.color = todayBackgroundColor
                paint.alpha = 30
                canvas.drawRect(timeWidth + index * dayWidth(), header, timeWidth + (index + 1) * dayWidth(), height.toFloat(), paint)
                paint.alpha = 255
            }
        }
        paint.color = hourSeparatorColor
        paint.strokeWidth = 1f
        for (hour in 0..24) {
            val y = header - scrollOffsetY + hour * hourHeight
            if (y >= header && y <= height) canvas.drawLine(timeWidth, y, width.toFloat(), y, paint)
        }

        // Events
        paint.typeface = typefaces[0]
        paint.textSize = eventTextSize
        canvas.save()
        canvas.clipRect(timeWidth, header, width.toFloat(), height.toFloat())
        for ((rect, event) in eventRects()) {
            paint.color = event.color
            canvas.drawRoundRect(rect, eventCornerRadius, eventCornerRadius, paint)
            paint.color = eventTextColor
            canvas.save()
            canvas.clipRect(rect)
            canvas.drawText(event.name.orEmpty(), rect.left + 4, rect.top + eventTextSize + 2, paint)
            canvas.restore()
        }
        canvas.restore()

        // Hour labels
        paint.typeface = typefaces[1]
        paint.textSize = textSize
        paint.color = headerColumnTextColor
        for (hour in 0 until 24) {
            val y = header - scrollOffsetY + hour * hourHeight + textSize
            if (y > header + textSize / 2 && y < height) canvas.drawText(interpreter.interpretTime(hour).orEmpty(), 4f, y, paint)
        }

        // Header row: day names and dates, today in its own colour, the selected day underlined
        paint.color = headerRowBackgroundColor
        canvas.drawRect(0f, 0f, width.toFloat(), header, paint)
        paint.typeface = typefaces[0]
        paint.textAlign = Paint.Align.CENTER
        val selected = selectedDate?.let { Calendar.getInstance().apply { time = it } }
        days.forEachIndexed { index, day ->
            val centerX = timeWidth + index * dayWidth() + dayWidth() / 2
            paint.color = if (isSameDay(day, now)) todayHeaderTextColor else headerColumnTextColor
            canvas.drawText(interpreter.interpretday(day).orEmpty(), centerX, textSize * 1.2f, paint)
            canvas.drawText(interpreter.interpretDate(day).orEmpty(), centerX, textSize * 2.5f, paint)
            if (selected != null && isSameDay(day, selected)) {
                paint.color = todayHeaderTextColor
                canvas.drawRect(centerX - dayWidth() / 4, header - 4, centerX + dayWidth() / 4, header, paint)
            }
        }
        paint.textAlign = Paint.Align.LEFT
    }

    private fun interpreter(): DateTimeInterpreter = dateTimeInterpreter ?: object : DateTimeInterpreter {
        override fun interpretday(date: Calendar): String? =
            SimpleDateFormat("EEE", Locale.getDefault()).format(date.time).uppercase(Locale.getDefault())

        override fun interpretDate(date: Calendar): String? = date.get(Calendar.DATE).toString()

        override fun interpretTime(hour: Int): String? = if (isAmPm) {
            "${if (hour % 12 == 0) 12 else hour % 12} ${if (hour < 12) "AM" else "PM"}"
        } else String.format(Locale.getDefault(), "%02d:00", hour)
    }

    private fun eventsOf(day: Calendar): List<WeekViewEvent> {
        val loader = weekViewLoader ?: return emptyList()
        val period = loader.toWeekViewPeriodIndex(day).toInt()
        val events = loadedPeriods.getOrPut(period) { loader.onLoad(period) }
        return events.filter { isSameDay(it.startTime, day) }
    }

    private fun moveFirstVisibleDay(days: Int) {
        goToDate((firstVisibleDay.clone() as Calendar).apply { add(Calendar.DATE, days) })
    }

    private fun headerHeight() = textSize * 3

    private fun timeColumnWidth(): Float {
        val oldTextSize = paint.textSize
        val oldTypeface = paint.typeface
        paint.textSize = textSize
        paint.typeface = typefaces[1]
        val columnWidth = paint.measureText(interpreter().interpretTime(0).orEmpty()) + 8
        paint.textSize = oldTextSize
        paint.typeface = oldTypeface
        return columnWidth
    }

    private fun dayWidth() = maxOf(1f, (width - timeColumnWidth()) / numberOfVisibleDays)

    private fun maxScrollY() = maxOf(0f, 24f * hourHeight - (height - headerHeight()))

    private fun dayAt(x: Float): Calendar? {
        val index = ((x - timeColumnWidth()) / dayWidth()).toInt()
        return visibleDays().getOrNull(index)
    }

    private fun timeAt(x: Float, y: Float): Calendar? = dayAt(x)?.apply {
        val minutes = ((y - headerHeight() + scrollOffsetY) / hourHeight * 60).toInt().coerceIn(0, 24 * 60 - 1)
        set(Calendar.HOUR_OF_DAY, minutes / 60)
        set(Calendar.MINUTE, minutes % 60)
    }

    private fun eventAt(x: Float, y: Float) = eventRects().lastOrNull { it.first.contains(x, y) }

    private fun today() = Calendar.getInstance().apply { toMidnight(this) }

    private fun toMidnight(cal: Calendar) {
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
    }

    private fun isSameDay(a: Calendar, b: Calendar) =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
}
