/*
 * Lets the user set a reminder time, a repeat rule and a duration for one or more tasks whose ids
 * arrive as navigation arguments. The selection lives in four shared fields (selectedDate,
 * selectedRepeat, selectedDaysWeek, selectedDuration), and each is mirrored by one row in
 * remindersAdapterMap. Tapping a row opens a picker; its result goes through an updateSelected
 * method that sets the field and rebuilds the row. The list is then resubmitted to
 * SimpleOptionsAdapter, updateTask saves every loaded task through MainViewModel, and for time and
 * repeat changes addReminderIfHasAll schedules or removes alarms through AlarmHelper. The repeat
 * and duration rows need a purchase; without one, tapping them navigates to the premium dialog.
 */
package com.meldevia.alldone.ui.bottomsheets

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.extensions.getTimeExactForAlarmInMilliseconds
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.extensions.setDayOfPickerSelection
import com.meldevia.alldone.extensions.setStyleBold
import com.meldevia.alldone.model.AlarmNotification
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.model.ReminderOptionItem
import com.meldevia.alldone.model.RepeatingConfiguration
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import com.meldevia.alldone.ui.task.adapter.SimpleOptionsAdapter
import com.meldevia.alldone.ui.task.dialogs.DurationPicker
import com.meldevia.alldone.ui.task.dialogs.DurationPickerDialog
import com.meldevia.alldone.ui.task.dialogs.RepeatingDialog
import com.meldevia.alldone.util.AlarmHelper
import com.meldevia.alldone.util.ReminderParser
import com.meldevia.alldone.util.selectedWeeklyDaysToString
import com.meldevia.alldone.util.TranslationManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class ReminderBottomSheet : BottomSheetDialogFragment() {

    private lateinit var reminderTitle: TextView
    private lateinit var reminderRecyclerView: RecyclerView
    internal lateinit var reminderAdapter: SimpleOptionsAdapter
    private lateinit var mainViewModel: MainViewModel

    /**
     * Holds the three option rows keyed by row id: 0 is time, 1 is repeat, 2 is duration. Each
     * change replaces a whole entry, and the values are turned into a list for submitList.
     */
    internal val remindersAdapterMap = HashMap<Int, ReminderOptionItem>(7)
    private lateinit var args: ReminderBottomSheetArgs
    /**
     * Parsed from the string ids in the arguments. An id that is not a number becomes null but
     * stays in the list, so every use filters or skips nulls.
     */
    private var taskIds: List<Int?>? = null
    /**
     * Tasks loaded for the ids without duplicates. updateTask writes all of them, but the UI state
     * is seeded from the first one and the alarm is built from the first one only.
     */
    private val tasksList = arrayListOf<Task>()
    private var selectedDate: Date? = null
    /**
     * Encoded as "<period or weekday rule>!<until>" by updateSelectedRepeat; getIfHasRepeatNext
     * splits it on "!" and reads the until part as "never", "<n>times" or a date.
     */
    private var selectedRepeat: String? = null
    private var selectedDaysWeek: List<Int>? = null
    /**
     * Hours first, minutes second; updateTask converts it to seconds.
     */
    private var selectedDuration: Pair<Int, Int>? = null
    internal var isPurchased = false
    private var isAmPm = false
    private var isFromAddTask = false

    private val userPreferences by lazy { UserPreferencesRepository(requireContext()) }
    private val alarmManager by lazy { AlarmHelper(requireActivity()) }
    private val repository by lazy { TaskRepository(DatabaseManager.provideTaskDao()) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.bottom_sheet_add_reminder, container, false)

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without arguments taskIds stays null, no task is loaded, and updateTask has nothing to
        // write.
        arguments?.let {
            args = ReminderBottomSheetArgs.fromBundle(it)
            taskIds = args.taskIds?.map { taskId -> taskId.toIntOrNull() }
            isFromAddTask = args.isAddTask
        }

        val tranMap = TranslationManager.getTranslatedMap(requireActivity())
        // Built directly with the repository and translation map, so each sheet instance has its
        // own view model.
        mainViewModel = MainViewModel(userPreferences, repository, tranMap)
        val purViewModel = MakePurchaseViewModel().apply { initPurchase(requireActivity()) }

        // Reads the purchase state and the 12-hour preference. isAmPm then decides the clock mode
        // of the time picker and the format of the time label.
        lifecycleScope.launch {
            isPurchased = purViewModel.isOwnedProduct()
            isAmPm = userPreferences.isAmPm().firstOrNull() ?: false
        }

        reminderTitle = view.findViewById(R.id.reminder_title)
        reminderRecyclerView = view.findViewById(R.id.reminder_list)

        reminderAdapter = SimpleOptionsAdapter()

        lifecycleScope.launch {
            // Uses whatever value isPurchased holds when this coroutine runs.
            reminderAdapter.blockPremium = !isPurchased
            // Default rows are built without the trailing true flag that the updateSelected
            // methods pass, which sets them apart from rows that hold a selection.
            remindersAdapterMap[0] = ReminderOptionItem(
                0,
                SpannableString(getString(R.string.add_time)),
                R.drawable.ic_alarm_black
            )
            remindersAdapterMap[1] = ReminderOptionItem(
                1,
                SpannableString(getString(R.string.repeat)),
                R.drawable.ic_repeat_black
            )
            remindersAdapterMap[2] = ReminderOptionItem(
                2,
                SpannableString(getString(R.string.duration)),
                R.drawable.ic_duration_black
            )

            reminderRecyclerView.layoutManager = LinearLayoutManager(context)
            reminderRecyclerView.adapter = reminderAdapter
            reminderAdapter.notifyDataSetChanged()

            reminderAdapter.optionSelectedListener = (object :
                SimpleOptionsAdapter.OptionSelectedListener {
                override fun onOptionSelected(position: Int, option: ReminderOptionItem) {

                    // The row id picks the picker: 0 opens the date picker, 1 the repeat dialog,
                    // and any other id the duration dialog.
                    when (option.id) {
                        0 -> {
                            showDatePicker()

                        }
                        1 -> {
                            if (isPurchased)
                                showRepeatPicker()
                            else {
                                findNavController().safeNavigate(ReminderBottomSheetDirections.actionAddReminderDialogToPremiumDialog())
                            }

                        }
                        else -> {
                            if (isPurchased)
                                showDurationPicker()
                            else {
                                findNavController().safeNavigate(ReminderBottomSheetDirections.actionAddReminderDialogToPremiumDialog())
                            }

                        }
                    }
                }

                // Clears the selection behind the row, refreshes the list and then saves the
                // cleared values to every task.
                override fun onOptionCancel(position: Int, option: ReminderOptionItem) {
                    cancelReminder(option)
                    reminderAdapter.submitList(remindersAdapterMap.toList().map { it.second })
                    updateTask()
                }
            })

            // Each id loads only the first emission of its task flow. After every load the UI is
            // seeded again from the first task in the list, so the rows end up showing that task's
            // values.
            taskIds?.filterNotNull()?.forEach { taskId ->
                mainViewModel.getTask(taskId).firstOrNull()
                    ?.let { task ->
                        if (!tasksList.any { it.id == taskId }) {
                            tasksList.add(task)
                        }
                        if (tasksList.isNotEmpty())
                            tasksList.first().let {

                                // These calls only set fields and rows; nothing is saved or
                                // scheduled while seeding.
                                it.startDate?.let { startDate -> updateSelectedDate(startDate) }
                                it.repeat?.let { repeat ->
                                    ReminderParser.repeatingStringToConfig(repeat)?.let { config ->
                                        updateSelectedRepeat(config)
                                    }
                                }
                                it.duration?.let { duration ->
                                    val (hours, minutes) = ReminderParser.secondsToHHmm(duration)
                                    updateSelectedDuration(hours, minutes)
                                }
                            }

                        // Submits the map's rows to the adapter after each task id is processed.
                        reminderAdapter.submitList(remindersAdapterMap.toList().map { it.second })
                    }
            }
        }


    }

    /**
     * Clearing the time also clears the repeat, since a repeat needs a date. addReminderIfHasAll
     * then sees no date and removes the alarms of every non-null id.
     */
    internal fun cancelReminder(option: ReminderOptionItem) {
        when (option.id) {
            0 -> {
                selectedDate = null
                selectedRepeat = null
                selectedDaysWeek = null

                remindersAdapterMap[0] = ReminderOptionItem(
                    0,
                    SpannableString(getString(R.string.add_time)),
                    R.drawable.ic_alarm_black
                )
                remindersAdapterMap[1] = ReminderOptionItem(
                    1,
                    SpannableString(getString(R.string.repeat)),
                    R.drawable.ic_repeat_black
                )
                addReminderIfHasAll()


            }

            // Keeps the date, so addReminderIfHasAll reschedules it as a one-off alarm with an
            // empty period and until.
            1 -> {
                selectedRepeat = null
                selectedDaysWeek = null

                remindersAdapterMap[1] = ReminderOptionItem(
                    1,
                    SpannableString(getString(R.string.repeat)),
                    R.drawable.ic_repeat_black
                )
                addReminderIfHasAll()
            }
            else -> {
                // Duration does not affect the alarm, so only the field and row are reset.
                selectedDuration = null
                remindersAdapterMap[2] = ReminderOptionItem(
                    2,
                    SpannableString(getString(R.string.duration)),
                    R.drawable.ic_duration_black
                )


            }
        }

    }

    internal fun showDatePicker() {
        // DateValidatorPointForward.now() disables days before today in the calendar.
        val constraintsBuilder = CalendarConstraints.Builder()
            .setValidator(DateValidatorPointForward.now())
        val datePicker =
            MaterialDatePicker.Builder.datePicker()
                .setTitleText(getString(R.string.select_date))
                .setSelection(getPreselectedTime()).setPositiveButtonText(getString(R.string.set))
                .setCalendarConstraints(constraintsBuilder.build()).build()

        // MaterialDatePicker reports the chosen day as UTC milliseconds, and that day is handed on
        // to the time picker.
        datePicker.addOnPositiveButtonClickListener { selection ->
            showTimePicker(Date(selection))
        }
        datePicker.show(childFragmentManager, "datePicker")

        PlannduAnalytics.log("Reminder", "date_reminder")
    }

    /**
     * Returns null when no date is set, leaving the picker's own default in place. A past date is
     * replaced with the current time so the preselection is never a disabled day; for example, a
     * date set for yesterday preselects today.
     */
    private fun getPreselectedTime(): Long? {
        return selectedDate?.let {

            val todayCalendar = Calendar.getInstance()
            val existDateCalendar = Calendar.getInstance()
            existDateCalendar.time = it

            if (existDateCalendar.time.before(todayCalendar.time)) {
                todayCalendar.time.time
            } else {
                it.time
            }
        }
    }

    private fun showTimePicker(date: Date) {

        // The initial hour and minute come from the existing selection if there is one, otherwise
        // from the picked day.
        val calendar = Calendar.getInstance()
        calendar.time = selectedDate ?: date
        var hour = calendar[Calendar.HOUR_OF_DAY]
        var minute = calendar[Calendar.MINUTE]
        val todayCalendar = Calendar.getInstance()

        // When the start hour equals the current hour, the picker suggests three hours ahead on
        // the hour; for example, at 14:20 with a 14:xx start it opens at 17:00.
        if (todayCalendar[Calendar.HOUR_OF_DAY] == hour) {
            hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY] + 3
            minute = 0
        }

        val picker = MaterialTimePicker.Builder().setTimeFormat(if (isAmPm) TimeFormat.CLOCK_12H else TimeFormat.CLOCK_24H)
            .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK).setHour(hour).setMinute(minute)
            .setPositiveButtonText(getString(R.string.set)).setNegativeButtonText(getString(R.string.cancel)).setTitleText(getString(R.string.select_time)).build()

        picker.addOnPositiveButtonClickListener {

            // Starts from the picked day rather than the old selection, then applies the chosen
            // hour and minute with seconds and milliseconds at zero, so the stored time falls on a
            // whole minute.
            calendar.time = date
            calendar.setDayOfPickerSelection(date)

            calendar.set(Calendar.HOUR_OF_DAY, picker.hour)
            calendar.set(Calendar.MINUTE, picker.minute)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            updateSelectedDate(calendar.time)
            reminderAdapter.submitList(remindersAdapterMap.toList().map { it.second })
            // Saves first, then schedules; both read selectedDate, which was just set.
            updateTask()
            addReminderIfHasAll()
        }
        picker.show(childFragmentManager, "timePicker")

        PlannduAnalytics.log("Reminder", "time_reminder")
    }

    internal fun showRepeatPicker() {
        // The dialog opens on the current rule parsed back from selectedRepeat. A chosen rule is
        // dropped with a toast when no date is set.
        RepeatingDialog(requireContext(), childFragmentManager) { config ->
            if (selectedDate != null) {

                updateSelectedRepeat(config)
                reminderAdapter.submitList(remindersAdapterMap.toList().map { it.second })
                updateTask()
                addReminderIfHasAll()
            } else {
                Toast.makeText(
                    requireContext(), getString(R.string.reminder_no_date), Toast.LENGTH_LONG
                ).show()
            }

        }.showAlertDialog(ReminderParser.repeatingStringToConfig(selectedRepeat))

        PlannduAnalytics.log("Reminder", "repeat_reminder")
    }

    internal fun showDurationPicker() {
        // Opens on the current hours and minutes, or 0 and 0 when none is set. Setting a duration
        // saves the tasks but does not reschedule alarms.
        DurationPickerDialog(requireContext(),
            object : DurationPickerDialog.OnDurationSetListener {
                override fun onDurationSet(view: DurationPicker?, hour: Int, min: Int) {
                    updateSelectedDuration(hour, min)
                    reminderAdapter.submitList(remindersAdapterMap.toList().map { it.second })
                    updateTask()
                }

            }, selectedDuration?.first ?: 0, selectedDuration?.second ?: 0).show()

        PlannduAnalytics.log("Reminder", "duration_reminder")
    }

    private fun updateSelectedDuration(hour: Int, min: Int) {
        selectedDuration = Pair(hour, min)

        // Builds the label from the unit strings: (0, 45) gives minutes only, (2, 0) gives hours
        // only, and (1, 30) gives both, separated by a space.
        val duration = if (hour == 0) {
            String.format("%d" + getString(R.string.m), min)
        } else {
            if (min == 0) {
                String.format("%d" + getString(R.string.h), hour)
            } else {
                String.format("%d" + getString(R.string.h) + " %d" + getString(R.string.m), hour, min)
            }
        }
        // Only the label prefix is bold; the span ends at the length of that prefix string.
        remindersAdapterMap[2] = ReminderOptionItem(
            2, setStyleBold(
                SpannableString(
                    "${getString(R.string.duration_dots)} $duration"
                ), 0, getString(R.string.duration_dots).length
            ), R.drawable.ic_duration_black, true
        )

    }

    private fun updateSelectedDate(date: Date) {
        selectedDate = date
        // Month abbreviation, day and time, using a 12-hour clock with marker or a 24-hour clock
        // depending on isAmPm.
        val format = if (isAmPm) "MMM dd, hh:mm a" else "MMM dd, HH:mm"
        val dateFormatted = SimpleDateFormat(format, Locale.getDefault()).format(date)

        remindersAdapterMap[0] = ReminderOptionItem(
            0, setStyleBold(
                SpannableString(
                    "${getString(R.string.reminder_time)} $dateFormatted"
                ), 0, getString(R.string.reminder_time).length
            ), R.drawable.ic_alarm_black, true
        )
    }

    /**
     * Stores both the encoded rule and the weekday list, rebuilds the repeat row and resubmits the
     * list itself, which is why the seeding path does not need another submit for this row.
     */
    private fun updateSelectedRepeat(config: RepeatingConfiguration) {
        val selectedDays = config.selectedWeeklyDaysToString(requireActivity())
        selectedDaysWeek = config.listOfSelectedDays
        val daysOfWeekFormatted = ReminderParser.listOfDaysToString(selectedDays)
        val until = config.untilPeriod
        val period = config.repeatPeriod
        val FormattedRepeat = ReminderParser.untilToStr(requireContext(), until)
        val repeat = ReminderParser.repeatToStr(requireContext(), period)
        val weekFormat = ReminderParser.weekToStr(period, selectedDaysWeek ?: listOf())

        // A weekday rule takes priority over the plain period; either is joined to the until part
        // with "!", in the shape that getIfHasRepeatNext and addPeriodToCalendar split apart.
        selectedRepeat = if (weekFormat.isNotEmpty()) weekFormat + "!" + until else period + "!" + until

        // When the period text is empty, the formatted weekday names are shown instead, followed
        // by the until text after a semicolon.
        val repeatText = "${getString(R.string.reminder_repeat)} ${
            getString(
                R.string.every
            )
        } ${repeat.ifEmpty { daysOfWeekFormatted }}; $FormattedRepeat"
        val result = setStyleBold(
            SpannableString(repeatText), 0,
            "${getString(R.string.reminder_repeat)} ${getString(R.string.every)}".length
        )

        remindersAdapterMap[1] = ReminderOptionItem(1, result, R.drawable.ic_repeat_black, true)
        reminderAdapter.submitList(remindersAdapterMap.toList().map { it.second })
    }

    internal fun updateTask() {
        val calendar = Calendar.getInstance()
        // Every loaded task gets the same date, repeat and duration, and a new lastUpdated. A null
        // selection clears that field on the task.
        for (task in tasksList) {

            val date = selectedDate?.let {

                calendar.time = it

                calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY))
                calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE))

                calendar.time
            }

            val updatedAt = Date()
            // Converted to seconds; for example, (1, 30) gives 3600 + 1800 = 5400.
            val duration = selectedDuration?.let {
                (it.first * 60 * 60) + (it.second * 60)
            }

            // An empty rule is saved as null, so no task stores an empty repeat string.
            val repeat = if (selectedRepeat.isNullOrEmpty()) null else selectedRepeat

            mainViewModel.updateTask(
                task.copy(
                    startDate = date, lastUpdated = updatedAt, repeat = repeat, duration = duration
                )
            )
        }
    }

    /**
     * Keeps the alarm in line with the selection. With no date, alarms for all ids are removed. A
     * future time, or a past time whose repeat still has an occurrence to come, schedules one
     * alarm; anything else removes the alarms.
     */
    private fun addReminderIfHasAll() {
        val calendarDate = Calendar.getInstance()


        if (selectedDate == null) {

            lifecycleScope.launch {
                taskIds?.forEach { taskId ->
                    if (taskId != null)
                        alarmManager.removeReminder(taskId)
                }
            }
            return
        } else {
            calendarDate.time = selectedDate
        }

        // For example, a time from yesterday with until "never" is still scheduled, while a past
        // one-off time is removed.
        if (!checkIfTimePassed() || (checkIfTimePassed() && getIfHasRepeatNext(selectedDate!!))) {
            val config = ReminderParser.repeatingStringToConfig(selectedRepeat)
            lifecycleScope.launch {
                val dateFormated = if (isAmPm) "hh:mm a" else "HH:mm"
                val taskTime = SimpleDateFormat(
                    dateFormated, Locale.getDefault()
                ).format(calendarDate.time)

                // Nothing is scheduled until the tasks have loaded. Only the first id and the
                // first task are used, even when several ids were passed.
                if (tasksList.isNotEmpty() && taskIds != null && taskIds!!.isNotEmpty()) {
                    //TODO Solve multiselect

                    alarmManager.addReminder(
                        AlarmNotification(
                            alarmNotificationId = taskIds!!.first() ?: 0,
                            hour = calendarDate.get(Calendar.HOUR_OF_DAY),
                            min = calendarDate.get(Calendar.MINUTE),
                            weekDays = selectedDaysWeek ?: listOf(),
                            periodic = config?.repeatPeriod ?: "",
                            repeat = config?.untilPeriod ?: "",
                            name = if (tasksList.first().title.isNullOrEmpty()) tasksList.first().task ?: "" else tasksList.first().title!!,
                            description = if (tasksList.first().task.isNullOrEmpty()) getString(R.string.today) + ", " + taskTime else tasksList.first().task
                                ?: "",
                            date = selectedDate ?: null
                        )
                    )
                }
            }
        } else {
            lifecycleScope.launch {
                taskIds?.forEach { taskId ->
                    if (taskId != null)
                        alarmManager.removeReminder(taskId)
                }
            }
            return
        }
    }


    /**
     * True only when a date is set and it lies before the current moment.
     */
    private fun checkIfTimePassed(): Boolean {
        if (selectedDate == null) return false
        val currentTime = Calendar.getInstance()
        val taskTime = Calendar.getInstance()
        taskTime.time = selectedDate ?: Date()
        return currentTime.after(taskTime)
    }

    /**
     * Decides whether a start time that has already passed still leads to a later occurrence,
     * based on the until part of selectedRepeat.
     */
    private fun getIfHasRepeatNext(date: Date): Boolean {

        if (selectedRepeat?.contains("never") == true) return true

        // A count rule such as "2day!3times" leaves 3 - 1 = 2 repeats and returns true. "1times"
        // leaves 0 and returns false, and a count that cannot be parsed is treated as -1, which
        // also returns false.
        if (selectedRepeat.isNullOrEmpty() || selectedRepeat!!.contains("times")) {
            if (selectedRepeat.isNullOrEmpty()) return false

            if (!selectedRepeat.isNullOrEmpty() && selectedRepeat!!.contains("times")) {
                val reps = selectedRepeat!!.split("!")[1].removeSuffix("times").toIntOrNull()
                reps?.minus(1).let {
                    if ((it ?: -1) > 0) {
                        return true
                    } else return false
                }
            }
            return false
        }

        // Any other until value is read as a US-format date, such as a month abbreviation, day and
        // year, and taken as the last allowed moment.
        val sdf = SimpleDateFormat("MMM dd, yyyy", Locale.US)
        val untilDate = sdf.parse(selectedRepeat?.split("!")?.get(1) ?: "")
        val calendarAll = Calendar.getInstance()
        calendarAll.time = untilDate ?: Date()
        val lastTimeEpoch = calendarAll.timeInMillis
        val calendarDate = Calendar.getInstance()
        calendarDate.time = date

        // With weekdays selected, this method always answers true.
        if (selectedDaysWeek.isNullOrEmpty()) {
            // For rules that ReminderParser marks as periodic, the alarm time computed from the
            // start's hour and minute is compared with the until moment.
            if (ReminderParser.containsPeriodicTask(selectedRepeat)) {

                val hourOfDay = calendarDate.get(Calendar.HOUR_OF_DAY)
                val minute = calendarDate.get(Calendar.MINUTE)

                if (calendarDate.getTimeExactForAlarmInMilliseconds(
                        hourOfDay,
                        minute,
                        selectedDaysWeek ?: listOf()
                    ) < lastTimeEpoch
                ) {
                    return true
                }
                    return false

            } else addPeriodToCalendar(selectedRepeat ?: "", calendarDate)

            // Otherwise the start is moved ahead by one period, and the result is compared with
            // the until moment.
            if (calendarDate.timeInMillis < lastTimeEpoch) {
               return true
            } else return false

        } else return true
    }

    /**
     * Reads the count from the part before "!", with the unit suffix removed: "3day!never" adds
     * three days, and a count that is missing or not a number adds one unit. A rule with none of
     * the three unit words leaves the calendar as it is.
     */
    private fun addPeriodToCalendar(repeat: String, calendar: Calendar) {
        when {
            repeat.contains("day") -> {
                val days = repeat.split("!")[0].removeSuffix("day").toIntOrNull()
                calendar.add(Calendar.DAY_OF_MONTH, days ?: 1)
            }

            repeat.contains("month") -> {
                val month = repeat.split("!")[0].removeSuffix("month").toIntOrNull()
                calendar.add(Calendar.MONTH, month ?: 1)
            }

            repeat.contains("year") -> {
                val years = repeat.split("!")[0].removeSuffix("year").toIntOrNull()
                calendar.add(Calendar.YEAR, years ?: 1)
            }
        }
    }

}
