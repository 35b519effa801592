package com.meldevia.alldone.ui.task.dialogs

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.meldevia.alldone.R

/**
 * Picks a duration starting at the given hours and minutes. The listener hears only the positive
 * button.
 */
class DurationPickerDialog(
    context: Context,
    private val listener: OnDurationSetListener,
    hours: Int,
    minutes: Int
) : AlertDialog(context), DialogInterface.OnClickListener {

    interface OnDurationSetListener {
        fun onDurationSet(view: DurationPicker?, hours: Int, minutes: Int)
    }

    private val picker = DurationPicker(context).apply {
        this.hours = hours
        this.minutes = minutes
    }

    init {
        setTitle(context.getString(R.string.duration_dots))
        setView(picker)
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.set), this)
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), this)
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.onDurationSet(picker, picker.hours, picker.minutes)
        }
    }
}
