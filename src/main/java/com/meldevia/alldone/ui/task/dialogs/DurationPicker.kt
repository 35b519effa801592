package com.meldevia.alldone.ui.task.dialogs

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.meldevia.alldone.R

/**
 * Hours (0..23) and minutes (0..59) side by side, each followed by its unit.
 */
class DurationPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val hoursPicker = NumberPicker(context).apply { minValue = 0; maxValue = 23 }
    private val minutesPicker = NumberPicker(context).apply { minValue = 0; maxValue = 59 }

    var hours: Int
        get() = hoursPicker.value
        set(value) { hoursPicker.value = value }

    var minutes: Int
        get() = minutesPicker.value
        set(value) { minutesPicker.value = value }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        addView(hoursPicker)
        addView(TextView(context).apply { setText(R.string.h) })
        addView(minutesPicker)
        addView(TextView(context).apply { setText(R.string.m) })
    }
}
