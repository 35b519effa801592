/*
 * Function object for the dialog's positive button that launches SetTaskDoneResumeJob, since the
 * plain click callback cannot suspend.
 */
package com.meldevia.alldone.ui.focus

import androidx.lifecycle.lifecycleScope

import com.meldevia.alldone.model.Task

import kotlinx.coroutines.launch

internal class SetTaskDonePositiveAction(private val fragment: FocusFragment, private val task: Task, private val currentId: Int) : () -> Unit {
    override fun invoke() {
        // Work launched in lifecycleScope is cancelled when the fragment's lifecycle is destroyed.
        fragment.lifecycleScope.launch {
            SetTaskDoneResumeJob(fragment, task, currentId).invoke()
        }
    }
}
