/*
 * Shows a dialog for choosing how a task repeats and returns the choice as a
 * RepeatingConfiguration through a callback. The caller invokes showAlertDialog, which copies any
 * preselected values into config, inflates the layout and wires the spinner, weekday checkboxes,
 * radio group and date picker. Each of these listeners then rewrites config as the user changes
 * the controls. The Set button passes through onClick, which checks the input, normalises the
 * repeat and until strings and hands config to the callback. The stored forms are a count plus a
 * unit key (such as "3month"), a list of weekday positions with an empty period, "never", a count
 * plus "times", or a US-locale date.
 */
package com.meldevia.alldone.ui.task.dialogs

import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.MaterialDatePicker
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.setUnderline
import com.meldevia.alldone.model.RepeatingConfiguration

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import timber.log.Timber

/**
 * Holds the working config and the views captured by showAlertDialog; every other method reads
 * those views, so showAlertDialog must run before any of them.
 */
class RepeatingDialog(context: Context,
                      fragmentManager: FragmentManager,
                      isDayChecked: (RepeatingConfiguration) -> Unit) : AlertDialog(context), DialogInterface.OnClickListener {

    /**
     * Set from the constructor's isDayChecked argument and invoked only from onClick when Set is
     * pressed with a valid selection.
     */
    private var repeatSetCallback: ((RepeatingConfiguration) -> Unit)? = isDayChecked
    private var fm: FragmentManager = fragmentManager

    /**
     * Defaults used when no preselection is given: no days, an empty repeat period (weekly mode)
     * and "never" as the end condition.
     */
    public var config: RepeatingConfiguration = RepeatingConfiguration(mutableListOf(), "", "never")
    /**
     * True when the default locale's calendar starts weeks on Monday; otherwise the seven labels
     * are rewritten to start at Sunday.
     */
    private val isMondayFirst: Boolean by lazy {
        val calendar = Calendar.getInstance()
        calendar.firstDayOfWeek == Calendar.MONDAY
    }


    private lateinit var weeklyReminderSpinner: AppCompatSpinner
    private lateinit var repeatEveryNumTimesEditText: AppCompatEditText
    private lateinit var everyAfterText: AppCompatTextView
    private lateinit var afterNumOfTimesEditText: AppCompatEditText
    /**
     * Each watcher is kept so that clearAllWatchers can detach it when the unit changes; without
     * this, old watchers would stay on the same field and overwrite the unit label with the
     * previous unit's words.
     */
    private var textDayWatcher: TextWatcher? = null
    private var textMonthWatcher: TextWatcher? = null
    private var textYearWatcher: TextWatcher? = null


    /**
     * Checkboxes are identified by column position 1 to 7, not by weekday, so position 1 is Monday
     * or Sunday depending on isMondayFirst.
     */
    lateinit var day1Checkbox: CheckBox
    lateinit var day2Checkbox: CheckBox
    lateinit var day3Checkbox: CheckBox
    lateinit var day4Checkbox: CheckBox
    lateinit var day5Checkbox: CheckBox
    lateinit var day6Checkbox: CheckBox
    lateinit var day7Checkbox: CheckBox

    fun showAlertDialog(preselectedChecks: RepeatingConfiguration? = null) {


        // Each field is copied only when preselectedChecks is given; with null, the defaults in
        // config stay.
        if (preselectedChecks?.listOfSelectedDays != null) {
            config.listOfSelectedDays = preselectedChecks.listOfSelectedDays

        }

        if (preselectedChecks?.repeatPeriod != null) {
            config.repeatPeriod = preselectedChecks.repeatPeriod
        }

        if (preselectedChecks?.untilPeriod != null) {
            config.untilPeriod = preselectedChecks.untilPeriod
        }

        // Despite its name, builder is the AlertDialog that is actually shown; this
        // RepeatingDialog instance only holds state and listeners.
        val builder = AlertDialog.Builder(context).create()

        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_repeating, null)
        builder.setTitle(context.getString(R.string.repeat))
        builder.setCancelable(true)
        builder.setView(dialogView)

        weeklyReminderSpinner = dialogView.findViewById(R.id.repeating_period_spinner)


        afterNumOfTimesEditText = dialogView.findViewById(R.id.repeating_util_edit_text_number)
        repeatEveryNumTimesEditText = dialogView.findViewById(R.id.repeating_every_edit_text)
        val everyText: AppCompatTextView = dialogView.findViewById(R.id.repeating_every_text)
        everyAfterText = dialogView.findViewById(R.id.repeating_every_text_after)


        day1Checkbox = dialogView.findViewById(R.id.day1)
        day2Checkbox = dialogView.findViewById(R.id.day2)
        day3Checkbox = dialogView.findViewById(R.id.day3)
        day4Checkbox = dialogView.findViewById(R.id.day4)
        day5Checkbox = dialogView.findViewById(R.id.day5)
        day6Checkbox = dialogView.findViewById(R.id.day6)
        day7Checkbox = dialogView.findViewById(R.id.day7)

        val day1Text: TextView = dialogView.findViewById(R.id.day1_char)
        val day2Text: TextView = dialogView.findViewById(R.id.day2_char)
        val day3Text: TextView = dialogView.findViewById(R.id.day3_char)
        val day4Text: TextView = dialogView.findViewById(R.id.day4_char)
        val day5Text: TextView = dialogView.findViewById(R.id.day5_char)
        val day6Text: TextView = dialogView.findViewById(R.id.day6_char)
        val day7Text: TextView = dialogView.findViewById(R.id.day7_char)

        // With a Sunday-first locale, the first column is labelled Sunday and the rest shift by
        // one, while checkbox numbering keeps following the columns.
        if (!isMondayFirst) {
            day1Text.text = context.getString(R.string.calendar_day_sunday)
            day2Text.text = context.getString(R.string.calendar_day_monday)
            day3Text.text = context.getString(R.string.calendar_day_tuesday)
            day4Text.text = context.getString(R.string.calendar_day_wednesday)
            day5Text.text = context.getString(R.string.calendar_day_thursday)
            day6Text.text = context.getString(R.string.calendar_day_friday)
            day7Text.text = context.getString(R.string.calendar_day_saturday)
        }

        val radioGroup: RadioGroup = dialogView.findViewById(R.id.repeating_radio_group)
        val radioUntil: RadioButton = dialogView.findViewById(R.id.repeating_until)

        // Ticking a box recolours its label, so restoring checked states later also updates the
        // label colours.
        setOnCheckListener(day1Checkbox, day1Text)
        setOnCheckListener(day2Checkbox, day2Text)
        setOnCheckListener(day3Checkbox, day3Text)
        setOnCheckListener(day4Checkbox, day4Text)
        setOnCheckListener(day5Checkbox, day5Text)
        setOnCheckListener(day6Checkbox, day6Text)
        setOnCheckListener(day7Checkbox, day7Text)

        val adapter = ArrayAdapter.createFromResource(context,
            R.array.periods_array,
            android.R.layout.simple_spinner_item)
        weeklyReminderSpinner.adapter = adapter
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        weeklyReminderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, selectedPos: Int, id: Long) {
                // Removes the previous unit's watcher before a new one is attached for the
                // selected unit.
                clearAllWatchers(repeatEveryNumTimesEditText)
                when (selectedPos) {
                    // Position 0 is days: weekday boxes are hidden and the count field is shown
                    // with a day label that a watcher switches between singular and plural.
                    0 -> {
                        //day itemSelectedListener
                        hideGroup(arrayOf(day1Text,
                            day2Text,
                            day3Text,
                            day4Text,
                            day5Text,
                            day6Text,
                            day7Text,
                            day1Checkbox,
                            day2Checkbox,
                            day3Checkbox,
                            day4Checkbox,
                            day5Checkbox,
                            day6Checkbox,
                            day7Checkbox))

                        showGroup(arrayOf(everyText, repeatEveryNumTimesEditText, everyAfterText))
                        everyAfterText.text = context.getString(R.string.day)
                        val singular = context.getString(R.string.day)
                        val plural = context.getString(R.string.days)
                        textDayWatcher = EditTextWatcher(singular, plural)
                        repeatEveryNumTimesEditText.addTextChangedListener(textDayWatcher)
                        // Rebuilds config with no days, the current count text plus the localized
                        // unit, and the existing untilPeriod; onClick later replaces this period
                        // with the fixed English unit key.
                        config = RepeatingConfiguration(mutableListOf(),
                            (repeatEveryNumTimesEditText.text?.toString() ?: "1") + context.getString(R.string.day), config.untilPeriod)
                    }
                    // Position 1 is weeks: the count row is hidden and the weekday boxes are
                    // shown.
                    1 -> {
                        //week itemSelectedListener
                        hideGroup(arrayOf(everyText, repeatEveryNumTimesEditText, everyAfterText))
                        showGroup(arrayOf(day1Checkbox,
                            day2Checkbox,
                            day3Checkbox,
                            day4Checkbox,
                            day5Checkbox,
                            day6Checkbox,
                            day7Checkbox,
                            day1Text,
                            day2Text,
                            day3Text,
                            day4Text,
                            day5Text,
                            day6Text,
                            day7Text))
                        // An empty repeatPeriod marks weekly mode; onClick uses this to decide
                        // between the day-list path and the count-plus-unit path.
                        config = RepeatingConfiguration(getCheckBoxesList().toList(), "", config.untilPeriod)
                    }
                    // Position 2 is months, handled like days with month labels.
                    2 -> {
                        //month itemSelectedListener
                        hideGroup(arrayOf(day1Text,
                            day2Text,
                            day3Text,
                            day4Text,
                            day5Text,
                            day6Text,
                            day7Text,
                            day1Checkbox,
                            day2Checkbox,
                            day3Checkbox,
                            day4Checkbox,
                            day5Checkbox,
                            day6Checkbox,
                            day7Checkbox))
                        showGroup(arrayOf(everyText, repeatEveryNumTimesEditText, everyAfterText))
                        everyAfterText.text = context.getString(R.string.month)
                        val singular = context.getString(R.string.month)
                        val plural = context.getString(R.string.months)

                        textMonthWatcher = EditTextWatcher(singular, plural)
                        repeatEveryNumTimesEditText.addTextChangedListener(textMonthWatcher)
                        config = RepeatingConfiguration(mutableListOf(),
                            (repeatEveryNumTimesEditText.text?.toString() ?: "1") + context.getString(R.string.month),
                            config.untilPeriod)

                    }
                    // Position 3 is years, handled like days with year labels.
                    3 -> {
                        //year itemSelectedListener
                        hideGroup(arrayOf(day1Text,
                            day2Text,
                            day3Text,
                            day4Text,
                            day5Text,
                            day6Text,
                            day7Text,
                            day1Checkbox,
                            day2Checkbox,
                            day3Checkbox,
                            day4Checkbox,
                            day5Checkbox,
                            day6Checkbox,
                            day7Checkbox))
                        showGroup(arrayOf(everyText, repeatEveryNumTimesEditText, everyAfterText))
                        everyAfterText.text = context.getString(R.string.year)
                        val singular = context.getString(R.string.year)
                        val plural = context.getString(R.string.years)
                        textYearWatcher = EditTextWatcher(singular, plural)
                        repeatEveryNumTimesEditText.addTextChangedListener(textYearWatcher)
                        config = RepeatingConfiguration(mutableListOf(),
                            (repeatEveryNumTimesEditText.text?.toString() ?: "1") + context.getString(R.string.year),
                            config.untilPeriod)
                    }

                }
            }


            override fun onNothingSelected(parent: AdapterView<*>?) {
                //nothing
            }
        }

        // Because spinner changes replace config with a new object, this listener always writes to
        // whichever config is current, and the spinner branches carry untilPeriod over.
        radioGroup.setOnCheckedChangeListener { _, checkedId ->

            when (checkedId) {
                R.id.repeating_forever -> {
                    //forever
                    config.untilPeriod = "never"
                }
                // Reads the count at the moment of checking, for example field "5" gives "5times";
                // onClick reads the field again when Set is pressed.
                R.id.repeating_until_occure -> {
                    // until
                    config.untilPeriod = (afterNumOfTimesEditText.text?.toString() ?: "2") + "times"
                }
            }
        }
        // A date one week ahead, for example day-of-year 100 becomes 107, with the lenient
        // Calendar rolling past the year end; it is the picker's first selection and the label
        // date for the never and times cases.
        val c = Calendar.getInstance()
        c.time = Date()
        c.set(Calendar.DAY_OF_YEAR, c[Calendar.DAY_OF_YEAR] + 7)
        radioUntil.setOnClickListener {
            // DateValidatorPointForward.now() disables days before today in the picker.
            val constraintsBuilder = CalendarConstraints.Builder().setValidator(DateValidatorPointForward.now())
            val datePicker = MaterialDatePicker.Builder.datePicker().setTitleText(context.getString(R.string.select_date)).setSelection(c.timeInMillis).setCalendarConstraints(constraintsBuilder.build()).build()
            datePicker.addOnPositiveButtonClickListener {
                // The picker returns UTC midnight milliseconds, so both formats use UTC to keep
                // the chosen day; the default-locale text is for display and the Locale.US text is
                // what gets stored.
                val localDate = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(it))
                val serverDate = SimpleDateFormat("MMM dd, yyyy", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(it))
                config.untilPeriod = serverDate
                val text = context.getString(R.string.on) + " " + localDate
                // Underlines the label from offset 3 to its end.
                radioUntil.text = setUnderline(SpannableString(text), 3, text.length)
            }
            datePicker.show(fm, "pickDate")
        }

        //init states
        //  weekly start
        config.listOfSelectedDays.forEach {
            // Restores checked states from the stored positions; values outside 1 to 7 are
            // ignored.
            when (it) {
                1 -> {
                    day1Checkbox.isChecked = true
                    day1Text.setTextColor(ContextCompat.getColor(context, R.color.colorBackground))
                }
                2 -> {
                    day2Checkbox.isChecked = true
                    day2Text.setTextColor(ContextCompat.getColor(context, R.color.colorBackground))
                }
                3 -> {
                    day3Checkbox.isChecked = true
                    day3Text.setTextColor(ContextCompat.getColor(context, R.color.colorBackground))
                }
                4 -> {
                    day4Checkbox.isChecked = true
                    day4Text.setTextColor(ContextCompat.getColor(context, R.color.colorBackground))
                }
                5 -> {
                    day5Checkbox.isChecked = true
                    day5Text.setTextColor(ContextCompat.getColor(context, R.color.colorBackground))
                }
                6 -> {
                    day6Checkbox.isChecked = true
                    day6Text.setTextColor(ContextCompat.getColor(context, R.color.colorBackground))
                }
                7 -> {
                    day7Checkbox.isChecked = true
                    day7Text.setTextColor(ContextCompat.getColor(context, R.color.colorBackground))
                }
            }
        }
        //   weekly end


        var untilPeriod = preselectedChecks?.untilPeriod
        // Null or empty is treated as "never", so the non-null assertion on the next line holds.
        if ((untilPeriod ?: "").isEmpty()) untilPeriod = "never"
        if (untilPeriod!!.contains("never")) {
            radioGroup.check(R.id.repeating_forever)
            // For "never" and counts, the until-date label shows the default date a week ahead
            // instead of a stored date.
            untilPeriod = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(c.time)
        } else if (untilPeriod.contains("times")) {
            radioGroup.check(R.id.repeating_until_occure)
            // For example "5times" becomes "5" in the count field.
            afterNumOfTimesEditText.setText(untilPeriod.removeSuffix("times"))
            untilPeriod = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(c.time)
        } else {
            // Any other value is taken to be a stored date and is shown unchanged in the label.
            radioGroup.check(R.id.repeating_until)
        }
        val text = context.getString(R.string.on) + " " + untilPeriod
        radioUntil.text = setUnderline(SpannableString(text), 3, text.length)

        // "day" is tested first. For example "3days" selects position 0; removing "day" leaves it
        // unchanged and removing "days" leaves "3". The selection listener then rebuilds config
        // from the field and checkboxes, which is why both are filled before this point.
        if (config.repeatPeriod.contains("day")) {
            weeklyReminderSpinner.setSelection(0)
            repeatEveryNumTimesEditText.setText(config.repeatPeriod.removeSuffix("day").removeSuffix("days").trim())
        } else if (config.repeatPeriod.contains("month")) {
            weeklyReminderSpinner.setSelection(2)
            repeatEveryNumTimesEditText.setText(config.repeatPeriod.removeSuffix("month").removeSuffix("months").trim())
        } else if (config.repeatPeriod.contains("year")) {
            weeklyReminderSpinner.setSelection(3)
            repeatEveryNumTimesEditText.setText(config.repeatPeriod.removeSuffix("year").removeSuffix("years").trim())
        } else {
            // Anything without a day, month or year unit, including an empty period, opens in
            // weekly mode.
            weeklyReminderSpinner.setSelection(1)
        }


        // Both buttons route to this class's onClick.
        builder.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.set), this)
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), this)

        builder.show()
        // Replacing the positive button's listener after show() stops the dialog from closing on
        // its own, so an early return in onClick leaves it open for correction.
        builder.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { onClick(builder, DialogInterface.BUTTON_POSITIVE) }
    }

    fun clearAllWatchers(everyText: EditText) {
        if (textDayWatcher != null) everyText.removeTextChangedListener(textDayWatcher)
        if (textMonthWatcher != null) everyText.removeTextChangedListener(textMonthWatcher)
        if (textYearWatcher != null) everyText.removeTextChangedListener(textYearWatcher)
        textDayWatcher = null
        textMonthWatcher = null
        textYearWatcher = null
    }

    private fun setOnCheckListener(checkBox: CheckBox, dayText: TextView) {
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                dayText.setTextColor(ContextCompat.getColor(context, R.color.colorBackground))
            } else {
                dayText.setTextColor(ContextCompat.getColor(context, R.color.font_color))
            }
        }
    }

    /**
     * On Set, the input is checked and normalised before the callback runs, then both dialogs are
     * dismissed; Cancel only logs and dismisses.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                // An empty count field falls back to 2, for example "" gives "2times" and "4"
                // gives "4times".
                if (config.untilPeriod.contains("times")) config.untilPeriod = (afterNumOfTimesEditText.text?.toString()?.takeUnless { it.isEmpty() } ?: "2") + "times"
                // In weekly mode with no day ticked, a toast is shown and the method returns
                // before dismissing, so the dialog stays open.
                if (config.repeatPeriod.isEmpty() && inNoneChecked()) {
                    Toast.makeText(context, context.getString(R.string.error_repeat_select_day), Toast.LENGTH_SHORT).show()
                    return
                }
                // Weekly result: the ticked column positions, for example Monday-first with the
                // first and third boxes ticked gives [1, 3], and an empty period.
                if (config.repeatPeriod.isEmpty()) {
                    repeatSetCallback?.let {
                        config.listOfSelectedDays = getCheckBoxesList().toList()
                        config.repeatPeriod = ""
                        it.invoke(config)
                    }
                } else if (config.repeatPeriod.isNotEmpty()) {
                    repeatSetCallback?.let {
                        // An empty count falls back to "1". The unit comes from the spinner
                        // position as a fixed English key, so position 2 with "3" stores "3month",
                        // which the restore branches in showAlertDialog recognise.
                        val repeatEveryValue = repeatEveryNumTimesEditText.text?.toString()?.takeUnless { it.isEmpty() } ?: "1"
                        config.repeatPeriod = repeatEveryValue + getSpinnerTextByPos()
                        config.listOfSelectedDays = listOf()
                        it.invoke(config)
                    }
                }
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                Timber.i("RepeatingDialog: Negative btn clicked")
            }
        }
        // Dismisses both the shown dialog and this instance.
        dialog?.dismiss()
        this.dismiss()
    }

    /**
     * Maps spinner positions to the unit keys appended in onClick; unknown positions fall back to
     * "day".
     */
    private fun getSpinnerTextByPos(): String {
        return when (weeklyReminderSpinner.selectedItemPosition) {
            0 -> "day"
            1 -> "week"
            2 -> "month"
            3 -> "year"
            else -> "day"
        }
    }

    /**
     * True only when all seven boxes are unchecked.
     */
    private fun inNoneChecked(): Boolean {
        return !(day1Checkbox.isChecked || day2Checkbox.isChecked || day3Checkbox.isChecked || day4Checkbox.isChecked || day5Checkbox.isChecked || day6Checkbox.isChecked || day7Checkbox.isChecked)
    }

    /**
     * Builds the list in column order, so it is always ascending with no duplicates; it is empty
     * when nothing is ticked.
     */
    fun getCheckBoxesList(): List<Int> {
        val listCheckBoxes = mutableListOf<Int>()

        if (day1Checkbox.isChecked) {
            listCheckBoxes.add(1)
        }
        if (day2Checkbox.isChecked) {
            listCheckBoxes.add(2)
        }
        if (day3Checkbox.isChecked) {
            listCheckBoxes.add(3)
        }
        if (day4Checkbox.isChecked) {
            listCheckBoxes.add(4)
        }
        if (day5Checkbox.isChecked) {
            listCheckBoxes.add(5)
        }
        if (day6Checkbox.isChecked) {
            listCheckBoxes.add(6)
        }
        if (day7Checkbox.isChecked) {
            listCheckBoxes.add(7)
        }
        return listCheckBoxes

    }

    // Convenience method calling setVisibility(View.INVISIBLE) on all supplied views.
    fun hideGroup(array: Array<View>) {
        // Unlike GONE, INVISIBLE views keep their layout space.
        for (view in array) {
            view.visibility = View.INVISIBLE
        }
    }

    // Convenience method calling setVisibility(View.VISIBLE) on all supplied views.
    fun showGroup(array: Array<View>) {
        for (view in array) {
            view.visibility = View.VISIBLE
        }
    }

    /**
     * Switches the unit label after every edit of the count field and is attached to the field for
     * the current unit only.
     */
    inner class EditTextWatcher(private val singleText: String, private val multiText: String) : TextWatcher {

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(s: Editable) {
            // The plural is used only when the text parses to an integer above 1. For example "12"
            // shows the plural, while "1", "0", an empty field or a value too large for Int falls
            // back to 0 or 1 and shows the singular.
            if (s.isNotEmpty() && (s.toString().toIntOrNull() ?: 0) > 1) {
                everyAfterText.text = multiText
            } else {
                everyAfterText.text = singleText
            }
        }
    }

}
