package com.meldevia.alldone.ui.task

import android.app.NotificationManager
import android.content.Context
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.model.AlarmNotification
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskPriority
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.ui.task.adapter.CheckboxAdapter
import com.meldevia.alldone.ui.task.views.SelectionEditText
import com.meldevia.alldone.util.LastOpenedItemHelper
import com.meldevia.alldone.util.ReminderParser
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

class AddTaskFragment : BottomSheetDialogFragment() {
    internal lateinit var mainViewModel: MainViewModel

    internal lateinit var taskTitleEditText: AppCompatEditText
    internal lateinit var descriptionEditText: SelectionEditText

    private var argsSelectedTaskPersonalGroup: Int? = null

    internal var selectedBackground: BgColor? = null

    internal var createdTaskId: Int? = null

    private var alreadySaved = false

    internal lateinit var checkBoxAdapter: CheckboxAdapter

    private var isTaskInserted = false

    internal var selectedGroup: String? = null
    internal var selectedStartDate: Date? = null
    internal var selectedRepeat: String? = null
    private var selectedDaysWeek: List<Int>? = null

    internal var selectedCollaborations: String? = null
    private var isAmPm = false
    internal var selectedStatus: TaskStatus? = null
    internal var selectedPriority: TaskPriority? = null

    internal var selectedDuration: Pair<Int, Int>? = null

    // whether a job should be scheduled for the task when the fragment pauses
    internal var shouldUpdate = false
    internal var taskIdFromServer: Int? = null

    // whether the task was loaded, so an invalid one may be deleted on pause
    internal var isLoaded = false

    override fun onPause() {
        // Once saved, pausing skips validating, saving, deleting and scheduling entirely.
        if (alreadySaved) {
            super.onPause()
            return
        }

        if (validateTaskName()) {
            LastOpenedItemHelper.setLastItemId(createdTaskId)
            // The task row is updated before its position, using the same id and selections.
            updateTaskLocally()
            updateTaskPosition()
        } else {
            if (!isLoaded) {
                // A task with no valid name that was never loaded is neither deleted nor
                // scheduled; pausing just continues.
                super.onPause(); return
            }
            deleteTask()
        }

        if (shouldUpdate)
            createdTaskId?.let { scheduleUpdate(it) }

        // The keyboard is hidden only when the activity has a focused view.
        if (activity?.currentFocus == null) {
            super.onPause()
            return
        }
        hideSoftKeyboard()
        super.onPause()
    }

    /**
     * Adds a new position for an inserted task, otherwise updates the existing one
     */
    private fun updateTaskPosition() {
        // GlobalScope is not tied to the fragment's lifecycle, so the position write can still
        // finish after the fragment pauses.
        GlobalScope.launch(Dispatchers.IO) {
            // createdTaskId is a mutable field read again inside the coroutine, so each use falls
            // back to returning if it has turned null.
            if (isTaskInserted && createdTaskId != null)
                mainViewModel.addNewItemPosition(
                    argsSelectedTaskPersonalGroup ?: 0,
                    createdTaskId ?: return@launch,
                    selectedStartDate,
                    selectedPriority, selectedStatus
                )
            else if (createdTaskId != null)
                mainViewModel.updateItemPosition(
                    argsSelectedTaskPersonalGroup ?: 0,
                    createdTaskId ?: return@launch,
                    selectedStartDate,
                    selectedPriority, selectedStatus
                )
        }
    }
    /**
     * Create new job
     */
    private fun scheduleUpdate(taskId: Int) {
        // The description is used only when the title text is null; an empty title is kept as it
        // is.
        val text = taskTitleEditText.text?.toString()
            ?: descriptionEditText.text?.toString() ?: ""
        val description = getAddTaskViewModel().getAllTicksAndTextsCombined(
            descriptionEditText.text?.toString() ?: "", checkBoxAdapter.listOfStrings
        )

        val c = Calendar.getInstance()
        c.time = selectedStartDate ?: Date()

        // With isAmPm, 14:05 is shown as "02:05 PM"; otherwise it is shown as "14:05".
        val hourAndMinuteFormat = SimpleDateFormat(
            if (isAmPm)
                "hh:mm a"
            else
                "HH:mm", Locale.getDefault()
        )

        val hoursMins = hourAndMinuteFormat.format(c.time)

        // The extra info is the combined description and ticks, or "Today, <time>" when that is
        // empty.
        val additionalInfo =
            getAddTaskViewModel().getAllTicksAndTextsCombined(
                descriptionEditText.text?.toString() ?: "",
                checkBoxAdapter.listOfStrings
            ).ifEmpty {
                getString(R.string.today) + ", " + hoursMins
            }

        getAddTaskViewModel().scheduleJob(
            taskId.toString(), requireActivity().applicationContext,
            false, text, description, additionalInfo
        )
    }

    /**
     * Update local task
     */
    private fun updateTaskLocally() {
        Timber.i("updateTaskLocally")
        val c = Calendar.getInstance()
        val date = selectedStartDate?.let {
            c.time = it
            c.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY))
            c.set(Calendar.MINUTE, c.get(Calendar.MINUTE))
            c.time
        }

        createdTaskId?.let {
            mainViewModel.updateTask(
                Task(
                    it, taskIdFromServer,
                    getFirebaseAuth().currentUser?.uid ?: "",
                    taskTitleEditText.text?.toString(), getAddTaskViewModel().getAllTicksAndTextsCombined(
                        descriptionEditText.text?.toString() ?: "",
                        checkBoxAdapter.listOfStrings
                    ), date, Date(), selectedGroup,
                    selectedRepeat?.ifEmpty { null }, selectedStatus, selectedPriority, selectedBackground,
                    null, null, null, null, null,
                    selectedDuration?.let {
                        // Duration is a pair of hours and minutes stored as seconds, so (1, 30)
                        // gives 3600 + 1800 = 5400.
                        60 * it.first * 60 + it.second * 60
                    },
                    selectedCollaborations
                )
            )
        }
    }

    /**
     * Add reminder for selected date and context
     *
     * Cancels the reminder if there is no date or it has already passed
     */
    private fun addReminderIfHasAll() {
        // With no start date, or one that has passed, the task's notification and reminder are
        // cancelled; both are keyed by the task id.
        if (selectedStartDate == null || checkIfTimePassed()) {
            lifecycleScope.launch {
                (activity
                    ?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.cancel(
                    createdTaskId ?: return@launch
                )
                getAlarmManager().removeReminder(createdTaskId ?: return@launch)
            }
        } else {
            val c = Calendar.getInstance()
            c.time = selectedStartDate ?: Date()
            val conf = ReminderParser
                .repeatingStringToConfig(selectedRepeat)
            val hourAndMinuteFormat = SimpleDateFormat(
                if (isAmPm)
                    "hh:mm a"
                else
                    "HH:mm", Locale.getDefault()
            )

            val hoursMins = hourAndMinuteFormat.format(c.time)

            lifecycleScope.launch {
                // The reminder fires at the start date's hour and minute; with no repeat config or
                // days, it gets empty values.
                getAlarmManager().addReminder(
                    AlarmNotification(
                        createdTaskId ?: return@launch, c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.MINUTE), selectedDaysWeek
                            ?: listOf(), conf?.repeatPeriod
                            ?: "", conf?.untilPeriod ?: "", taskTitleEditText.text?.toString()
                            ?: descriptionEditText.text?.toString() ?: "",
                        getAddTaskViewModel().getAllTicksAndTextsCombined(
                            descriptionEditText.text?.toString() ?: "",
                            checkBoxAdapter.listOfStrings
                        ).ifEmpty {
                            getString(R.string.today) + ", " + hoursMins
                        }, c.time
                    )
                )
            }
        }
    }


}
