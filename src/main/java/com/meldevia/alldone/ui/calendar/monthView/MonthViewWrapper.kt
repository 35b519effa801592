/*
 * Lays out one month as a grid of ROW_COUNT by COLUMN_COUNT cells. It holds a MonthView inflated
 * from view_month, with one clickable background view placed over each day's cell. updateDays
 * stores the days and callbacks. It adds the backgrounds only once the frame has a size. Otherwise
 * the global-layout listener adds them after the first layout. Cell size is the frame size minus
 * horizontalOffset and the weekday header height. A tap reports its day and tells MonthView which
 * cell is selected.
 */
package com.meldevia.alldone.ui.calendar.monthView

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.onGlobalLayout

class MonthViewWrapper @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {
    private val days = ArrayList<DayMonthly>()
    private var inflater: LayoutInflater
    private var monthView: MonthView
    private var dayWidth = 0f
    private var dayHeight = 0f
    private var horizontalOffset = 0
    /**
     * Set by addClickableBackgrounds and never cleared. The global-layout path therefore builds
     * backgrounds at most once, and later refreshes go through updateDays.
     */
    private var wereViewsAdded = false

    private var dayClickCallback: ((DayMonthly) -> Unit)? = null
    private var dayLongClickCallback: ((DayMonthly) -> Unit)? = null

    /**
     * Height reserved above the grid for the weekday letters, twice the normal text size. A 14px
     * text size gives 28px.
     */
    private var weekDaysLetterHeight = resources.getDimensionPixelSize(R.dimen.normal_text_size) * 2

    init {
        inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.view_month, this)
        monthView = view.findViewById(R.id.month_view)
        setupHorizontalOffset()

        // Handles updateDays arriving before the first layout, while width and height are still 0
        // and cells could not be sized.
        onGlobalLayout {
            if (!wereViewsAdded && days.isNotEmpty()) {
                measureSizes()
                addClickableBackgrounds()
                monthView.updateDays(days.toList())
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        measureSizes()

        var currentX = dayWidth.toInt()
        val xLimit = right + paddingRight
        var column = 0
        var row = 0
        val childCount = childCount
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is MonthView) {
                continue
            }

            child.measure(
                MeasureSpec.makeMeasureSpec(
                    dayWidth.toInt(),
                    MeasureSpec.EXACTLY
                ), MeasureSpec.makeMeasureSpec(dayHeight.toInt(), MeasureSpec.EXACTLY)
            )
            // addViewBackground set x and y, which became the translation. Subtracting the
            // translation here cancels it, so the visible position equals this computed cell.
            val childX = column * dayWidth + horizontalOffset - child.translationX
            val childY = row * dayHeight + weekDaysLetterHeight - child.translationY
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            child.layout(childX.toInt(), childY.toInt(), (childX + childWidth).toInt(), (childY + childHeight).toInt())

            currentX += childWidth
            if (currentX < xLimit) {
                column++
            } else {
                currentX = childWidth
                column = 0
                row++
            }
        }
    }

    fun updateDays(
        newDays: List<DayMonthly>,
        addEvents: Boolean,
        callback: ((DayMonthly) -> Unit)? = null,
        longCallback: ((DayMonthly) -> Unit)? = null
    ) {
        // Measures from the current size first. At 0 by 0 the backgrounds are left to the
        // global-layout listener.
        setupHorizontalOffset()
        measureSizes()
        dayClickCallback = callback
        dayLongClickCallback = longCallback
        days.clear()
        days.addAll(newDays)

        if (dayWidth != 0f && dayHeight != 0f) {
            addClickableBackgrounds()
        }

        monthView.updateDays(newDays)
    }

    private fun setupHorizontalOffset() {
        horizontalOffset = 0
    }

    private fun measureSizes() {
        // Width 700 with offset 0 gives 100 per column. Height 628 minus a 28px header gives 100
        // per row.
        dayWidth = (width - horizontalOffset) / COLUMN_COUNT.toFloat()
        dayHeight = (height - weekDaysLetterHeight) / ROW_COUNT.toFloat()
    }

    private fun addClickableBackgrounds() {
        // Removing all children also drops MonthView, so view_month is re-inflated and monthView
        // re-bound. Old backgrounds disappear, leaving one per cell after the loop.
        removeAllViews()
        val view = inflater.inflate(R.layout.view_month, this)
        monthView = view.findViewById(R.id.month_view)
        wereViewsAdded = true

        var day = 0
        for (y in 0 until ROW_COUNT) {
            for (x in 0 until COLUMN_COUNT) {
                // Days fill row by row at index y * COLUMN_COUNT + x. Cells past the end of the
                // list get no background.
                days.getOrNull(day)?.let { safeDay ->
                    addViewBackground(x, y, safeDay)
                }
                day++
            }
        }
    }

    private fun addViewBackground(viewX: Int, viewY: Int, day: DayMonthly) {
        val x = horizontalOffset + viewX * dayWidth
        val y = viewY * dayHeight + weekDaysLetterHeight
        // Not attached yet, so layoutParams can be sized before addView.
        val background = inflater.inflate(R.layout.view_month_background, this, false)
        background.layoutParams.width = dayWidth.toInt()
        background.layoutParams.height = dayHeight.toInt()
        background.x = x
        background.y = y

        // day is captured per view. The callbacks, however, are read at click time, so a later
        // updateDays changes who is notified.
        background.setOnClickListener {
            dayClickCallback?.invoke(day)
            monthView.updateCurrentlySelectedDay(viewX, viewY)
        }

        background.setOnLongClickListener {
            dayLongClickCallback?.invoke(day)
            monthView.updateCurrentlySelectedDay(viewX, viewY)
            // Returning true consumes the long press, so no short click follows it.
            true
        }
        addView(background)
    }
}
