package com.meldevia.alldone.ui.task

import android.text.SpannableString
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.message
import com.meldevia.alldone.extensions.negativeButton
import com.meldevia.alldone.extensions.positiveButton
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.extensions.setColor
import com.meldevia.alldone.extensions.setStrike
import com.meldevia.alldone.extensions.setStyleBold
import com.meldevia.alldone.extensions.title
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.model.ReminderOptionItem
import com.meldevia.alldone.ui.task.adapter.SimpleOptionsAdapter
import com.meldevia.alldone.ui.task.dialogs.CollaboratorDialog
import com.meldevia.alldone.ui.task.dialogs.DurationPicker
import com.meldevia.alldone.ui.task.dialogs.DurationPickerDialog
import com.meldevia.alldone.ui.task.dialogs.RepeatingDialog
import com.meldevia.alldone.util.ReminderParser
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import timber.log.Timber

class AddTaskFragment : BottomSheetDialogFragment() {
    private lateinit var remindersAdapter: SimpleOptionsAdapter


    internal var selectedCollaborations: String? = null
    private var isPurchased = false
    private var isSkipDelete = false
    internal var selectedRepeat: String? = null
    internal var selectedDuration: Pair<Int, Int>? = null
    internal var createdTaskId: Int? = null
    internal var shouldUpdate = false
    /**
     * Keyed by row id; key 0 is the reminder-time row.
     */
    private var remindersAdapterMap = HashMap<Int, ReminderOptionItem>()
    private var isAmPm = false

    private fun openCollaborationDialog() {
        lifecycleScope.launch {
            // A preference that emits nothing counts as off.
            val isYellowMode = userPreferences.getIsYellowMode().firstOrNull() ?: false
            val isGreenMode = userPreferences.getIsGreenMode().firstOrNull() ?: false
            if (isPurchased) {
                val collaborators = addTaskViewModel.parseCollaborationEmails(selectedCollaborations)
                // Both callbacks save the task locally; only the first stores the returned
                // collaborations.
                val customDialog = CollaboratorDialog(
                    requireContext(),
                    { collaborations ->
                        selectedCollaborations = collaborations
                        updateTaskLocally()
                    },
                    { _ ->
                        updateTaskLocally()
                    },
                )
                customDialog.showAlertDialog(
                    collaborators,
                    isYellowMode,
                    isGreenMode
                ).show()

                PlannduAnalytics.log(
                    "Add Task",
                    "collab_add_task"
                )

            } else {
                // Only raised when the task name fails validation, just before leaving for the
                // premium dialog.
                if (!validateTaskName()) {
                    isSkipDelete = true
                    Timber.d("WE ARE GOING TO COLLAB AND TASK IS ABOUT TO DELETE")
                }
                PlannduAnalytics.log(
                    "Add Task",
                    "ad_collab_add_task"
                )
                findNavController().safeNavigate(AddTaskFragmentDirections.actionAddTaskFragmentToPremiumDialog())
            }
        }
    }

    private fun showColorBottomSheet() {
        // Saved first because the next dialog receives only the task id, so it must find the
        // current fields already stored.
        updateTaskLocally()
        // Navigation happens only once a task id exists; the id goes as a one-element string
        // array.
        createdTaskId?.let {
            findNavController().safeNavigate(
                AddTaskFragmentDirections.actionAddTaskFragmentToChangeColorDialog(
                    arrayOf(it.toString())
                )
            )
        }
        // Set even when no id exists and no dialog opened.
        shouldUpdate = true
        PlannduAnalytics.log(
            "Add Task",
            "color_add_task"
        )
    }

    private fun showReminderBottomSheet() {
        // Unlike the color, priority and status sheets, this one does not save the task before
        // navigating.
        createdTaskId?.let {
            findNavController().safeNavigate(
                AddTaskFragmentDirections.actionAddTaskFragmentToAddReminderDialog(
                    arrayOf(it.toString()),
                    true
                )
            )
        }
        shouldUpdate = true
        PlannduAnalytics.log(
            "Add Task",
            "reminder_add_task"
        )
    }

    private fun showPriorityBottomSheet() {
        updateTaskLocally()
        createdTaskId?.let {
            findNavController().safeNavigate(
                AddTaskFragmentDirections.actionAddTaskFragmentToPriorityDialog(
                    arrayOf(it.toString())
                )
            )
        }
        shouldUpdate = true
        PlannduAnalytics.log(
            "Add Task",
            "priority_add_task"
        )
    }

    private fun showStatusBottomSheet() {
        updateTaskLocally()
        createdTaskId?.let {
            findNavController().safeNavigate(
                AddTaskFragmentDirections.actionAddTaskFragmentToStatusDialog(
                    arrayOf(it.toString())
                )
            )
        }
        shouldUpdate = true
        PlannduAnalytics.log(
            "Add Task",
            "status_add_task"
        )
    }


    private fun showDeleteAlert() {
        MaterialAlertDialogBuilder(requireContext(), R.style.DeleteDialogTheme).apply {
            title(getString(R.string.alert_title_delete))
            message("")
            positiveButton(getString(R.string.delete)) {
                // Without a task id, confirming does nothing.
                createdTaskId?.let { taskId ->
                    lifecycleScope.launch {
                        deleteTask(taskId)
                    }
                }
            }
            negativeButton(getString(R.string.cancel))
        }.create().show()
        PlannduAnalytics.log(
            "Add Task",
            "delete_add_task"
        )
    }

    private fun showDatePicker() {

        // Days before today cannot be picked.
        val constraintsBuilder = CalendarConstraints.Builder()
            .setValidator(DateValidatorPointForward.now())

        val picker = MaterialDatePicker.Builder.datePicker()
            .setTitleText(getString(R.string.select_date))
            .setSelection(getPreselectedTime())
            .setCalendarConstraints(constraintsBuilder.build())
            .build()

        picker.addOnPositiveButtonClickListener { startTimeInMillis ->
            showTimePicker(Date(startTimeInMillis!!))
        }
        picker.show(childFragmentManager, "datePicker")
        PlannduAnalytics.log(
            "Add Task",
            "date_add_task"
        )
    }

    private fun showTimePicker(selectedDate: Date) {
        // The preset time comes from the existing start date when there is one, so re-editing
        // keeps the earlier hour and minute rather than the picked day's default.
        val calendar = Calendar.getInstance().apply { time = selectedStartDate ?: selectedDate }
        var hour = calendar.get(Calendar.HOUR_OF_DAY)
        var minute = calendar.get(Calendar.MINUTE)
        // If the preset hour equals the current hour, the picker opens three hours ahead on the
        // hour instead, e.g. at 14:20 with a preset hour of 14 it shows 17:00.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == hour) {
            hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY).plus(3)
            minute = 0
        }
        val picker =
            MaterialTimePicker.Builder()
                .setTimeFormat((if (isAmPm) TimeFormat.CLOCK_12H else TimeFormat.CLOCK_24H))
                .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                .setHour(hour)
                .setMinute(minute)
                .setPositiveButtonText(R.string.set)
                .setNegativeButtonText(R.string.cancel)
                .setTitleText(getString(R.string.select_time))
                .build()
        picker.addOnPositiveButtonClickListener {
            // Resets to the day chosen in the date picker, so only the hour and minute are taken
            // from the seed calendar used to preset the clock.
            calendar.time = selectedDate
            calendar.set(Calendar.HOUR_OF_DAY, picker.hour)
            calendar.set(Calendar.MINUTE, picker.minute)
            // Zeroing seconds and millis keeps the stored time on a whole minute.
            calendar.set(Calendar.SECOND, 0)           // reset seconds
            calendar.set(Calendar.MILLISECOND, 0)      // reset millis

            val dateTime = calendar.time
            // The date is stored and its reminder row rebuilt before saving, so the save and the
            // reminder check both see the new time.
            updateSelectedDate(dateTime)
            updateTaskLocally()
            addReminderIfHasAll()
        }

        picker.show(childFragmentManager, "timePicker")
        PlannduAnalytics.log(
            "Add Task",
            "time_add_task"
        )
    }

    private fun getPreselectedTime(): Long? {
        // Null when no start date is set, leaving the picker on its own default selection.
        return selectedStartDate?.let { date ->
            val todayCal = Calendar.getInstance()
            val selectedCal = Calendar.getInstance().apply { time = date }

            // A start date already in the past opens the picker on today, since earlier days are
            // blocked by the forward validator.
            if (selectedCal.time.before(todayCal.time)) {
                todayCal.timeInMillis
            } else {
                selectedStartDate?.time
            }
        }
    }

    private fun showRepeatPicker() {
        // Repeat is a paid feature; unpaid users are sent to the premium dialog and the picker
        // never opens.
        if (!isPurchased) {
            PlannduAnalytics.log(
                "Add Task",
                "ad_repeat_add_task"
            )
            findNavController().safeNavigate(AddTaskFragmentDirections.actionAddTaskFragmentToPremiumDialog())
            return
        }

        val config = ReminderParser.repeatingStringToConfig(selectedRepeat)

        val dialog = RepeatingDialog(
            requireContext(),
            childFragmentManager
        ) { newConfig ->

            updateSelectedRepeat(newConfig)
            // The list is submitted again from the map after the repeat changes.
            remindersAdapter.submitList(remindersAdapterMap.toList().map { it.second })
            updateTaskLocally()
            addReminderIfHasAll()
        }

        dialog.showAlertDialog(config)

        PlannduAnalytics.log(
            "Add Task",
            "repeat_add_task"
        )
    }

    private fun showDurationPicker() {
        // Duration is a paid feature; unpaid users only reach the premium dialog.
        if (!isPurchased) {
            PlannduAnalytics.log(
                "Add Task",
                "ad_duration_add_task"
            )
            findNavController().safeNavigate(AddTaskFragmentDirections.actionAddTaskFragmentToPremiumDialog())
            return
        }
        DurationPickerDialog(requireContext(), object : DurationPickerDialog.OnDurationSetListener {
            override fun onDurationSet(view: DurationPicker?, hours: Int, minutes: Int) {
                updateSelectedDuration(hours, minutes)
                updateTaskLocally()
            }
        }, selectedDuration?.first ?: 0, selectedDuration?.second ?: 0).show()
        PlannduAnalytics.log(
            "Add Task",
            "duration_add_task"
        )
    }

    internal var selectedStartDate: Date? = null
    private fun updateSelectedDate(date: Date) {
        selectedStartDate = date
        // The 12-hour pattern adds the AM/PM marker, matching the clock format used by the time
        // picker.
        val dateFormat = if (isAmPm) "MMM dd, hh:mm a" else "MMM dd, HH:mm"
        val formattedDate =
            SimpleDateFormat(dateFormat, Locale.getDefault())
                .format(date)

        val reminderString = "${getString(R.string.reminder_time)} $formattedDate"
        // A reminder time that has already passed is shown greyed and struck through with the
        // inactive alarm icon; otherwise only the label prefix is bold.
        if (checkIfTimePassed()) {
            // Key 0 holds the reminder-time row; writing it again replaces the row instead of
            // adding a second one.
            remindersAdapterMap[0] = ReminderOptionItem(
                0,
                setColor(
                    setStrike(
                        setStyleBold(
                            SpannableString(reminderString),
                            0,
                            getString(R.string.reminder_time).length
                        ), 0, reminderString.length
                    ), ContextCompat.getColor(requireContext(), R.color.grey), 0, reminderString.length
                ),
                R.drawable.ic_alarm_unactive,
                true
            )
        } else {
            remindersAdapterMap[0] = ReminderOptionItem(
                0,
                setStyleBold(
                    SpannableString(reminderString),
                    0,
                    getString(R.string.reminder_time).length
                ),
                R.drawable.ic_alarm_black,
                true
            )
        }

        // The adapter list is always rebuilt from the map's values, so the map is the source of
        // truth for reminder rows.
        remindersAdapter.submitList(remindersAdapterMap.toList().map { it.second })
    }

}
