/*
 * Completes the focused task in one ordered pass: it marks the task done, schedules a job for the
 * focus id, clears the stored id to -1, stops the timer and rebuilds it from section 0.
 */
package com.meldevia.alldone.ui.focus

import android.view.View

import com.meldevia.alldone.model.Task

internal class SetTaskDoneResumeJob(private val fragment: FocusFragment, private val task: Task, private val currentId: Int) {
    suspend operator fun invoke() {
        fragment.viewModel.syncSectionsStack()
        fragment.mainViewModel.setTaskStatusDone(task.id)
        // currentId is the focus item id read by the check job, passed here as a string.
        fragment.tasksViewModel.scheduleJob(currentId.toString(), fragment.requireActivity().applicationContext, true)
        fragment.userPreferences.setCurrentFocusItemId(-1)
        fragment.getAllTasks()
        fragment.timerStop()
        // Section 0 is set before setTimerType runs, so that call starts from the reset section.
        fragment.viewModel.currentSection = 0
        fragment.setTimerType()
        fragment.addXpPerTask()
        fragment.taskIncluded.visibility = View.GONE
    }
}
