/*
 * Builds a dialog for editing four timer settings: focus length, short break, long break and
 * sections per block. showAlertDialog copies the caller's values into the current fields and gives
 * each setting its own NumberPicker, which updates its field and label. It then returns the dialog
 * without showing it. Save hands the four fields to positiveClicked. Each setting sits in a card
 * whose click collapses the other three sections before toggling its own.
 */
package com.meldevia.alldone.ui.focus.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.widget.NumberPicker
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.card.MaterialCardView
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.ui.task.views.expandable.ExpandingLayout

class FocusSettingsDialog(context: Context) : AlertDialog(context) {

    /**
     * Receives focus, short break, long break and sections, in that order; it is read only when
     * Save is pressed.
     */
    var positiveClicked: ((Int, Int, Int, Int) -> Unit)? = null
    /**
     * Working copies of the four settings, reset on every showAlertDialog call and afterwards
     * changed only by the picker listeners.
     */
    var currentFocus = 0
    var currentShort = 0
    var currentLong = 0
    var currentSections = 0

    fun showAlertDialog(
        previousFocus: Int,
        previousShort: Int,
        previousLong: Int,
        previousSections: Int
    ): AlertDialog {
        // Seeding first matters: Save reports these fields, so a setting whose picker is never
        // moved comes back as the value passed in.
        currentFocus = previousFocus
        currentShort = previousShort
        currentLong = previousLong
        currentSections = previousSections
        val builder = Builder(context, R.style.StyleDialogRoundedCorner)
        val dialog = builder.create()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_focus_settings, null)

        dialog.apply {
            setCancelable(true)
            setTitle(context.getString(R.string.edit_timer_settings_title))
            setButton(
                BUTTON_POSITIVE,
                context.getString(R.string.save)
            ) { _: DialogInterface, _: Int ->
                positiveClicked?.invoke(this@FocusSettingsDialog.currentFocus, currentShort, currentLong, currentSections)
                dismiss()
            }
            setButton(
                BUTTON_NEGATIVE,
                context.getString(R.string.close)
            ) { _: DialogInterface, _: Int ->
                dismiss()
            }
        }
        dialog.setView(view)

        val minutesUnit = context.getString(R.string.m)
        val expandFocus = view.findViewById<ExpandingLayout>(R.id.focus_expand_time_layout)
        val cardFocus = view.findViewById<MaterialCardView>(R.id.focus_settings_time_card)
        val expandFocusArrow = view.findViewById<AppCompatImageView>(R.id.focus_settings_time_expand)
        val pickerFocus = view.findViewById<NumberPicker>(R.id.focus_expand_time_picker)
        val textFocus = view.findViewById<AppCompatTextView>(R.id.focus_settings_time)

        // Focus length is pickable from 5 to 60 minutes; the label joins the number with the
        // minutes unit string, so 25 shows as 25 followed by that unit.
        pickerFocus.minValue = 5
        pickerFocus.maxValue = 60
        pickerFocus.value = previousFocus
        textFocus.text = "$previousFocus$minutesUnit"
        // Long-press stepping speed, in milliseconds per step.
        pickerFocus.setOnLongPressUpdateInterval(5)
        // Fires on every step of the wheel: a step from 25 to 26 sets currentFocus to 26 and
        // rewrites the label to 26 plus the unit.
        pickerFocus.setOnValueChangedListener { _, _, newValue ->
            currentFocus = newValue
            textFocus.text = "$newValue$minutesUnit"
        }

        val expandShort = view.findViewById<ExpandingLayout>(R.id.focus_expand_short_layout)
        val cardShort = view.findViewById<MaterialCardView>(R.id.focus_settings_short_card)
        val expandShortArrow = view.findViewById<AppCompatImageView>(R.id.focus_settings_short_expand)
        val pickerBreak = view.findViewById<NumberPicker>(R.id.focus_expand_short_picker)
        val textShort = view.findViewById<AppCompatTextView>(R.id.focus_settings_short_time)

        // Short break is limited to 5 to 15 minutes, a narrower range than the focus and
        // long-break pickers.
        pickerBreak.minValue = 5
        pickerBreak.maxValue = 15
        pickerBreak.value = previousShort
        textShort.text = "$previousShort$minutesUnit"
        pickerBreak.setOnLongPressUpdateInterval(5)
        pickerBreak.setOnValueChangedListener { _, _, newValue ->
            currentShort = newValue
            textShort.text = "$newValue$minutesUnit"
        }

        val expandLong = view.findViewById<ExpandingLayout>(R.id.focus_expand_long_layout)
        val cardLong = view.findViewById<MaterialCardView>(R.id.focus_settings_long_card)
        val expandLongArrow = view.findViewById<AppCompatImageView>(R.id.focus_settings_long_expand)
        val pickerLongBreak = view.findViewById<NumberPicker>(R.id.focus_expand_long_picker)
        val textLong = view.findViewById<AppCompatTextView>(R.id.focus_settings_long_time)

        // Long break uses the same 5 to 60 minute range as focus.
        pickerLongBreak.minValue = 5
        pickerLongBreak.maxValue = 60
        pickerLongBreak.value = previousLong
        textLong.text = "$previousLong$minutesUnit"
        pickerLongBreak.setOnLongPressUpdateInterval(5)
        pickerLongBreak.setOnValueChangedListener { _, _, newValue ->
            currentLong = newValue
            textLong.text = "$newValue$minutesUnit"
        }

        val expandSection = view.findViewById<ExpandingLayout>(R.id.focus_expand_section_layout)
        val cardSection = view.findViewById<MaterialCardView>(R.id.focus_settings_section_card)
        val expandSectionArrow = view.findViewById<AppCompatImageView>(R.id.focus_settings_section_expand)
        val pickerSectionPerBlock = view.findViewById<NumberPicker>(R.id.focus_expand_section_picker)
        val textSection = view.findViewById<AppCompatTextView>(R.id.focus_settings_section_time)

        // Sections per block are a plain count from 2 to 8, so this label carries no minutes unit.
        pickerSectionPerBlock.minValue = 2
        pickerSectionPerBlock.maxValue = 8
        pickerSectionPerBlock.value = previousSections
        textSection.text = "$previousSections"
        pickerSectionPerBlock.setOnLongPressUpdateInterval(2)
        pickerSectionPerBlock.setOnValueChangedListener { _, _, newValue ->
            currentSections = newValue
            textSection.text = "$newValue"
        }

        // Each card collapses the other sections and toggles its own, rotating its arrow to match
        cardFocus.clickDebounce {
            expandShort.collapse(false)
            expandLong.collapse(false)
            expandSection.collapse(false)

            expandFocus.toggle(false)
            // The arrow reads isExpanded after the toggle, so it follows the new state: open gives
            // 180 degrees, closed gives 0.
            if (expandFocus.isExpanded) {
                expandFocusArrow.rotation = 180F
            } else {
                expandFocusArrow.rotation = 0F
            }
        }
        // Every card repeats this pattern; only the layout that toggles and the arrow that turns
        // change.
        cardShort.clickDebounce {
            expandLong.collapse(false)
            expandSection.collapse(false)
            expandFocus.collapse(false)

            expandShort.toggle(false)
            if (expandShort.isExpanded) {
                expandShortArrow.rotation = 180F
            } else {
                expandShortArrow.rotation = 0F
            }
        }
        cardLong.clickDebounce {
            expandSection.collapse(false)
            expandFocus.collapse(false)
            expandShort.collapse(false)

            expandLong.toggle(false)
            if (expandLong.isExpanded) {
                expandLongArrow.rotation = 180F
            } else {
                expandLongArrow.rotation = 0F
            }
        }
        cardSection.clickDebounce {
            expandFocus.collapse(false)
            expandShort.collapse(false)
            expandLong.collapse(false)

            expandSection.toggle(false)
            if (expandSection.isExpanded) {
                expandSectionArrow.rotation = 180F
            } else {
                expandSectionArrow.rotation = 0F
            }
        }

        // Each call inflates a fresh view and creates a new dialog with all listeners attached;
        // the caller must still call show() on it.
        return dialog
    }
}
