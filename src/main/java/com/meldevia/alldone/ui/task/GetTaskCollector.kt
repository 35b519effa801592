/*
 * Receives task emissions for the add-task sheet and copies each task into the fragment's widgets
 * and selection fields. When the fragment's skip flag is set, one emission is dropped and the flag
 * is cleared, so the next one is applied. From the second applied task on, any selection that
 * differs from the current one marks the fragment as needing an update. For a task with
 * collaborators and no pending update, the latest copy is fetched through the fragment's sync on
 * the IO dispatcher and then applied to the same widgets on the main thread.
 */
package com.meldevia.alldone.ui.task

import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.extensions.getTicksFromString
import com.meldevia.alldone.extensions.removeTicksFromString
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.ui.task.adapter.CheckboxType
import com.meldevia.alldone.util.ReminderParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import timber.log.Timber

internal class GetTaskCollector(private val fragment: AddTaskFragment, private val scope: CoroutineScope) : FlowCollector<Task?> {
    override suspend fun emit(task: Task?) {
        if (fragment.skipUpdateAnotherIsComing) {
            fragment.skipUpdateAnotherIsComing = false
            return
        }
        if (task != null) {
            fragment.isLoaded = true
            task.title?.let { title ->
                fragment.taskTitleEditText.setText(title)
            }
            task.task?.let { taskText -> showTaskText(taskText) }
            val groupPositionByName = fragment.addTaskViewModel.getGroupPositionByName(task.groups)
            fragment.spinner.setSelection(groupPositionByName)
            // The condition reduces to skippedFirstUpdate and any one field differing, so the
            // first applied task never sets shouldUpdate; a second task whose priority differs
            // from selectedPriority does. Nothing here sets it back to false.
            if ((fragment.skippedFirstUpdate && fragment.selectedPriority != task.priority) || ((fragment.skippedFirstUpdate && fragment.selectedStatus != task.status) || ((fragment.skippedFirstUpdate && fragment.selectedGroup != task.groups) || ((fragment.skippedFirstUpdate && fragment.selectedRepeat != task.repeat) || ((fragment.skippedFirstUpdate && fragment.selectedStartDate != task.startDate) || ((fragment.skippedFirstUpdate && fragment.selectedCollaborations != task.collaboratorId) || (fragment.skippedFirstUpdate && fragment.taskIdFromServer != task.taskId))))))) {
                fragment.shouldUpdate = true
            }
            // Runs after the comparison above because it overwrites the selected values that the
            // comparison reads.
            takeSelections(task)
            fragment.selectedCollaborations = task.collaboratorId
            fragment.taskIdFromServer = task.taskId
            fragment.updateUi(task)
            // Set only after the first applied task, so the comparison takes effect from the next
            // emission.
            fragment.skippedFirstUpdate = true
            Timber.i("Task Last updated: " + task.lastUpdated)
            if (!fragment.selectedCollaborations.isNullOrEmpty() && !fragment.shouldUpdate) {
                // Shared task: reload the latest version from the server
                scope.launch(Dispatchers.IO) {
                    // With no signed-in user or no task id, the reload ends without changing
                    // anything.
                    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return@launch
                    val taskId = fragment.taskIdFromServer ?: return@launch
                    // A null sync gives a null task here, so nothing is applied.
                    val serverTask = fragment.sync?.getTask(uid, taskId)
                    if (serverTask != null) {
                        // The selections and the view changes are both applied on the main thread.
                        launch(Dispatchers.Main) {
                            takeSelections(serverTask)
                            showTaskText(serverTask.task ?: "")
                            fragment.taskTitleEditText.setText(serverTask.title ?: "")
                            val serverGroupPosition = fragment.addTaskViewModel.getGroupPositionByName(serverTask.groups)
                            fragment.spinner.setSelection(serverGroupPosition)
                            fragment.updateBgColor(serverTask.bgColor)
                            fragment.updateStatus(serverTask.status)
                            fragment.updatePriority(serverTask.priority)
                            // Reads selectedDuration after takeSelections, so a server task
                            // without a duration leaves the earlier duration shown.
                            fragment.selectedDuration?.let { duration ->
                                fragment.updateSelectedDuration(duration.first, duration.second)
                            }
                        }
                    }
                }
            }
        }
    }

    /** Takes the task's priority, status, group, repeat, start date, colour and duration as the sheet's selections. */
    private fun takeSelections(task: Task) {
        fragment.selectedPriority = task.priority
        fragment.selectedStatus = task.status
        fragment.selectedGroup = task.groups
        fragment.selectedRepeat = task.repeat
        fragment.selectedStartDate = task.startDate
        fragment.selectedBackground = task.bgColor
        // A null duration keeps the previously selected duration rather than clearing it.
        task.duration?.let { duration ->
            val hhMm = ReminderParser.secondsToHHmm(duration)
            fragment.selectedDuration = Pair(hhMm.first, hhMm.second)
        }
    }

    /** Shows the task's text: its ticks as checklist rows, the rest in the description. */
    private fun showTaskText(taskText: String) {
        val checkboxes = getTicksFromString(taskText).toMutableList()
        val taskNote = removeTicksFromString(taskText)
        // Keep an empty checkbox at the end for new input
        if (checkboxes.isNotEmpty() && checkboxes.last().stringNode != null) {
            // For example, two ticks that both carry text give three rows; a null stringNode on
            // the last row, or no ticks at all, adds nothing.
            checkboxes.add(CheckboxType(View.generateViewId(), null, ""))
        }
        // The description is hidden only when there is no note and at least one checklist row;
        // text with neither still shows an empty description.
        if (taskNote.isNullOrEmpty() && checkboxes.size > 0) {
            fragment.descriptionEditText.setVisibility(View.GONE)
        } else {
            fragment.descriptionEditText.setText(taskNote)
            fragment.descriptionEditText.setVisibility(View.VISIBLE)
        }
        // listOfStrings is set before data and holds each row's extraEditText and stringNode, in
        // the same order as data.
        fragment.checkBoxAdapter.listOfStrings = ArrayList(checkboxes.map { Pair(it.extraEditText, it.stringNode) })
        fragment.checkBoxAdapter.data = checkboxes
    }
}
