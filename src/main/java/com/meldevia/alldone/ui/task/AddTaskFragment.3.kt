package com.meldevia.alldone.ui.task

import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.model.ReminderOptionItem
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskPriority
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.repository.SyncRepository
import com.meldevia.alldone.ui.gamification.PlannduPointsSnackBar
import com.meldevia.alldone.ui.gamification.PointsManager
import com.meldevia.alldone.ui.task.adapter.CheckboxAdapter
import com.meldevia.alldone.ui.task.adapter.SimpleOptionsAdapter
import com.meldevia.alldone.ui.task.views.SelectionEditText
import com.meldevia.alldone.util.ReminderParser
import java.util.Date
import kotlinx.coroutines.launch

class AddTaskFragment : BottomSheetDialogFragment() {

    private var argsSelectedTaskPersonalGroup: Int? = null

    lateinit var taskTitleEditText: AppCompatEditText
    lateinit var descriptionEditText: SelectionEditText

    lateinit var checkBoxAdapter: CheckboxAdapter
    lateinit var separationLine: View


    var shouldUpdate = false

    var selectedGroup: String? = null
    var selectedBackground: BgColor? = null
    var selectedStatus: TaskStatus? = null
    var selectedStartDate: Date? = null
    var selectedPriority: TaskPriority? = null
    var selectedDuration: Pair<Int, Int>? = null
    var selectedRepeat: String? = null
    private var pointsGiven = false

    private var remindersAdapterMap: HashMap<Int, ReminderOptionItem> = HashMap()
    private lateinit var remindersAdapter: SimpleOptionsAdapter

    lateinit var mainViewModel: MainViewModel

    lateinit var spinner: Spinner
    private lateinit var timePassedCard: CardView
    var sync: SyncRepository? = null
    var createdTaskId: Int? = null

    /**
     * Marks the sheet for update even when points were already given, so that flag is set on every
     * tick.
     */
    private fun onTickClicked(coordinatorLayout: CoordinatorLayout) {
        shouldUpdate = true
        // Points are awarded at most once per fragment instance.
        if (pointsGiven) return

        // Only items with non-empty text count. Points need every such item checked, so an empty
        // list also qualifies.
        val pairs = checkBoxAdapter.listOfStrings.filter { it.second?.str?.isNotEmpty() == true }
        val startsWithNum = pairs.size
        val listOfStrings = pairs.filter { it.second?.checked == true }
        val removedGreyedOut = listOfStrings.size
        if (startsWithNum == removedGreyedOut) {
            // When offline, this returns without setting pointsGiven, so a later tick can still
            // award points. A null sync has the same effect.
            if (!networkControl.isConnected()) {
                return
            }
            sync?.let {
                PointsManager.addTicksPoints(userPreferences, it)
                PlannduPointsSnackBar
                    .pointsForTasks(
                        coordinatorLayout as ViewGroup,
                        pairs.size
                    ).show()
                pointsGiven = true
            }
        }
    }

    private fun insertTask(
        group: Int? = null,
        priority: String? = null,
        status: String? = null,
        preselectedDate: Date? = null,
        preselectedRepeat: String? = null,
        preSelectedtitle: String? = null,
        preSelectedDescription: String? = null,
        preSelectedBgColor: String? = null
    ) {
        val groupName = addTaskViewModel.getGroupNameByPosition(group)
        val priorityName =
            addTaskViewModel.getPriorityByString(priority)
        val statusName = addTaskViewModel.getStatusByString(status)
        // A preset value wins over the field text, and "" covers a null text.
        val title = preSelectedtitle ?: taskTitleEditText.text?.toString() ?: ""
        val description = preSelectedDescription ?: descriptionEditText.text?.toString() ?: ""

        group?.let {
            // The spinner is moved to the argument position, not to group. Without that argument,
            // group has no effect.
            if (argsSelectedTaskPersonalGroup != null) {
                selectedGroup = groupName
                spinner.setSelection(argsSelectedTaskPersonalGroup!!)
            }
        }
        priority?.let {
            selectedPriority = priorityName
            updatePriority(priorityName)
        }
        status?.let {
            selectedStatus = statusName
            updateStatus(statusName)
        }
        preselectedDate?.let {
            selectedStartDate = preselectedDate
        }
        preSelectedBgColor?.let {
            // valueOf throws IllegalArgumentException if the string matches no BgColor name.
            selectedBackground = BgColor.valueOf(preSelectedBgColor)
        }

        // The duration is stored in seconds, for example (1, 30) gives 3600 + 1800 = 5400.
        lifecycleScope.launch {
            createdTaskId = mainViewModel.insertOrReplace(
                row = null,
                title = title,
                description = description,
                groupId = selectedGroup,
                bgColor = selectedBackground ?: BgColor.WHITE,
                status = selectedStatus,
                priority = selectedPriority,
                collaborationIds = null,
                startDate = selectedStartDate,
                repeat = preselectedRepeat,
                // hours and minutes converted to seconds
                duration = this@AddTaskFragment.selectedDuration?.let {
                    (it.first * 60 * 60) + (it.second * 60)
                },
            )?.toInt()
            // getTask runs only after the insert returns, because it needs createdTaskId.
            getTask()
        }
    }

    private fun getTask() {
        lifecycleScope.launch {
            // Throws if the insert returned null. The flow stays collected for the lifecycleScope,
            // so every emitted change redraws the UI.
            mainViewModel.getTask(
                createdTaskId!!
            ).collect { task ->
                updateUi(task)
            }
        }
    }

    fun updateUi(task: Task) {
        updateBgColor(task.bgColor)
        updateStatus(task.status)
        updatePriority(task.priority)
        updateCollaboration(task.collaboratorId)

        task.startDate?.also {
            updateSelectedDate(it)
        } ?: kotlin.run {
            selectedStartDate = null
            remindersAdapterMap.remove(0)
            remindersAdapterMap.remove(1)
        }

        selectedDuration?.also {
            updateSelectedDuration(it.first, it.second)
        }

        if (task.repeat.isNullOrEmpty()) {
            selectedRepeat = null
            // Without a repeat, only entry 1 is dropped.
            remindersAdapterMap.remove(1)
        } else {
            ReminderParser.repeatingStringToConfig(task.repeat)?.also {
                updateSelectedRepeat(it)
            }
        }

        val itemsList = remindersAdapterMap.toList().map { it.second }
        separationLine.visibility =
            if (itemsList.isEmpty() && getCollabImageFile1().exists().not()) View.INVISIBLE else View.VISIBLE
        remindersAdapter.submitList(itemsList)

        // Stays hidden when there is no start date.
        timePassedCard.isVisible = selectedStartDate?.let { date ->
            checkIfTimePassedForUI(date)
        } == true

        addReminderIfHasAll()

        // Focus order is: an empty title, then an empty body, otherwise the title with the cursor
        // at its end. A null title falls through to the last case.
        if (task.title?.isEmpty() == true) {
            taskTitleEditText.requestFocus()
        } else {
            if (task.task?.isEmpty() == true) {
                descriptionEditText.requestFocus()
            } else {
                if (task.title?.isEmpty() != true) {
                    taskTitleEditText.requestFocus()
                    taskTitleEditText.setSelection((taskTitleEditText.text ?: "").toString().length)
                }
            }
        }
    }

    private fun focusOnLastAdapterItem() {
        // With items present, focus is moved by rebinding the last row. Otherwise the cursor goes
        // to the end of the description.
        if (checkBoxAdapter.data.size > 0) {
            checkBoxAdapter.currentFocusPosition = checkBoxAdapter.data.lastIndex
            checkBoxAdapter.notifyItemChanged(checkBoxAdapter.currentFocusPosition!!)
        } else {
            descriptionEditText.requestFocus()
            val length: Editable? = descriptionEditText.text
            if (length != null && length.isNotEmpty()) {
                descriptionEditText.setSelection(length.toString().length)
            }
        }
    }
}
