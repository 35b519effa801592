/*
 * When invoked, navigates from the focus screen to the add-task screen through safeNavigate,
 * passing the task's id converted to a string.
 */
package com.meldevia.alldone.ui.focus

import androidx.navigation.fragment.findNavController
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.model.Task

internal class SetDetailsOfTaskNavigation(
    private val fragment: FocusFragment,
    private val task: Task
) : () -> Unit {
    override fun invoke() {
        fragment.findNavController().safeNavigate(
            FocusFragmentDirections.actionFocusFragmentToAddTaskFragment(task.id.toString())
        )
    }
}
