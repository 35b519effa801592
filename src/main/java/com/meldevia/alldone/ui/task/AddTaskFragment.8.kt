package com.meldevia.alldone.ui.task

import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.getBodyFormatted
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskPriority
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.service.UpdateTaskWorker
import com.meldevia.alldone.ui.task.adapter.CheckboxAdapter
import com.meldevia.alldone.ui.task.views.SelectionEditText
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.Date

/**
 * Bottom sheet for entering a new task. Its overflow menu can focus on, share, copy, delete or
 * collaborate on the draft.
 */
class AddTaskFragment : BottomSheetDialogFragment() {

    private lateinit var mainViewModel: MainViewModel

    private lateinit var taskTitleEditText: AppCompatEditText
    private lateinit var descriptionEditText: SelectionEditText
    private lateinit var taskStatusIcon: ImageView
    private lateinit var taskStatus: TextView

    private lateinit var checkBoxAdapter: CheckboxAdapter

    private var argsSelectedTaskPersonalGroup: Int? = null

    private var selectedGroup: String? = null
    private var selectedStartDate: Date? = null
    private var selectedPriority: TaskPriority? = null
    private var selectedStatus: TaskStatus? = null
    private var selectedDuration: Pair<Int, Int>? = null
    private var selectedRepeat: String? = null
    private var selectedBackground: BgColor? = null

    private var createdTaskId: Int? = null

    private var isPurchased = false

    /**
     * A null status hides both the icon and the label. Each known status sets its own tint colour
     * and text.
     */
    fun updateStatus(status: TaskStatus?) {
        taskStatusIcon.isVisible = status != null
        taskStatus.isVisible = status != null
        when (status) {
            TaskStatus.TODO -> {
                taskStatusIcon.setColorFilter(
                    ContextCompat.getColor(requireContext(), R.color.icon_todo)
                )
                taskStatus.text = getString(R.string.to_do)
            }

            TaskStatus.IN_PROGRESS -> {
                taskStatusIcon.setColorFilter(
                    ContextCompat.getColor(requireContext(), R.color.icon_progress)
                )
                taskStatus.text = getString(R.string.in_progress)
            }

            TaskStatus.DONE -> {
                taskStatusIcon.setColorFilter(
                    ContextCompat.getColor(requireContext(), R.color.icon_done)
                )
                taskStatus.text = getString(R.string.done)
            }

            else -> Timber.d("empty status")
        }
    }

    /**
     * Returns true when the item was handled. The focus item and empty share or copy attempts
     * return false.
     */
    private fun itemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_focus_main -> {
                lifecycleScope.launch {
                    if (isPurchased) {
                        // A purchased user with no created task id gets no navigation and no
                        // analytics event.
                        val taskId = createdTaskId ?: return@launch
                        PlannduAnalytics.log("Add Task", "focus_add_task")
                        findNavController().safeNavigate(
                            AddTaskFragmentDirections.actionAddTaskFragmentToFocusFragment(taskId.toString())
                        )
                    } else {
                        PlannduAnalytics.log("Add Task", "ad_focus_add_task")
                        findNavController().safeNavigate(
                            AddTaskFragmentDirections.actionAddTaskFragmentToPremiumDialog()
                        )
                    }
                }
                // The focus branch returns false at once. Its navigation runs later inside the
                // coroutine.
                return false
            }

            R.id.menu_delete_main -> {
                showDeleteAlert()
            }

            R.id.menu_share_main -> {
                PlannduAnalytics.log("Add Task", "share_add_task")
                val allTicksAndTextsCombined = addTaskViewModel.getAllTicksAndTextsCombined(
                    descriptionEditText.text?.toString() ?: "", checkBoxAdapter.listOfStrings
                )
                val taskTitle = taskTitleEditText.text?.toString() ?: ""
                // Sharing is refused only when both the title and the combined body are empty.
                if (allTicksAndTextsCombined.isEmpty() && taskTitle.isEmpty()) {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.empty_share),
                        Toast.LENGTH_SHORT
                    ).show()
                    return false
                }
                // This Task exists only to build the share text through getBodyFormatted. It uses
                // id 0 and the title and body typed so far, and every optional field is null.
                val task = Task(
                    0,
                    1,
                    "",
                    taskTitleEditText.text?.toString() ?: "",
                    addTaskViewModel.getAllTicksAndTextsCombined(
                        descriptionEditText.text?.toString() ?: "", checkBoxAdapter.listOfStrings
                    ),
                    null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null
                )
                ShareCompat.IntentBuilder(requireContext())
                    .setType("text/plain")
                    .setText(task.getBodyFormatted().toString())
                    .setChooserTitle(R.string.share_title)
                    .startChooser()
            }

            R.id.menu_copy_main -> {
                val taskTitle = taskTitleEditText.text?.toString() ?: ""

                val bodyText = addTaskViewModel.getAllTicksAndTextsCombined(
                    descriptionEditText.text?.toString() ?: "",
                    checkBoxAdapter.listOfStrings
                )

                // Copying is refused only when both the title and the combined body are empty.
                if (taskTitle.isEmpty() && bodyText.isEmpty()) {
                    Toast.makeText(
                        requireActivity(), getString(R.string.nothing_to_copy), Toast.LENGTH_SHORT
                    ).show()
                    return false
                }
                // The current draft is saved locally before a separate copy is inserted from the
                // same field values.
                updateTaskLocally()

                lifecycleScope.launch {
                    // The returned id must be non-null. The `!!` below throws otherwise, and the
                    // same id feeds the item position and the sync request.
                    val insertOrReplace = mainViewModel.insertOrReplace(
                        null,
                        taskTitleEditText.text?.toString() ?: "",
                        addTaskViewModel.getAllTicksAndTextsCombined(
                            descriptionEditText.text?.toString() ?: "", checkBoxAdapter.listOfStrings
                        ),
                        selectedGroup,
                        selectedBackground ?: BgColor.WHITE,
                        selectedStatus,
                        selectedPriority,
                        null,
                        selectedStartDate,
                        selectedRepeat,
                        selectedDuration?.let { (hours, minutes) ->
                            val minutesTotal = hours * 60 + minutes  // Convert hours to minutes and add remaining minutes
                            // For example, a duration of (1, 30) becomes 90 minutes, which is sent
                            // as 5400 seconds.
                            val seconds = 0 // Assuming seconds is always zero
                            (minutesTotal * 60) + seconds
                        }
                    )

                    // With no personal group passed in, group 0 is used.
                    mainViewModel.addNewItemPosition(
                        personalGroupId = argsSelectedTaskPersonalGroup ?: 0,
                        taskId = insertOrReplace!!.toInt(),
                        selectedStartDate = selectedStartDate,
                        selectedPriority = selectedPriority,
                        selectedStatus = selectedStatus
                    )

                    // The sync worker waits until a network connection is available, so the copy
                    // is synced only once the device is online.
                    val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()

                    // UpdateTaskWorker receives the new row id as a string under the key
                    // "task_id".
                    val data = Data.Builder()
                        .putString("task_id", insertOrReplace.toString())
                        .build()

                    val updateTaskRequest = OneTimeWorkRequestBuilder<UpdateTaskWorker>()
                        .setConstraints(constraints)
                        .setInputData(data)
                        .build()

                    WorkManager.getInstance(requireActivity())
                        .beginWith(updateTaskRequest)
                        .enqueue()
                }
                // The toast, the navigation and the analytics event run straight away, without
                // waiting for the insert coroutine to finish.
                Toast.makeText(
                    requireActivity(), getString(R.string.duplicated), Toast.LENGTH_SHORT
                ).show()
                findNavController().navigateUp()
                PlannduAnalytics.log("Add Task", "duplicate_add_task")
            }

            R.id.menu_collaborate_main -> {
                openCollaborationDialog()
            }

            else -> return false
        }
        return true
    }
}
