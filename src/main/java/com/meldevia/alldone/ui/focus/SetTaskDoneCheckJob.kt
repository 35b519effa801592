/*
 * Reads the stored current focus item id and, when one is set, shows a confirmation dialog whose
 * positive button runs SetTaskDonePositiveAction with that id.
 */
package com.meldevia.alldone.ui.focus

import com.meldevia.alldone.model.Task
import com.meldevia.alldone.ui.focus.dialogs.FocusDoneDialog

import kotlinx.coroutines.flow.firstOrNull

internal class SetTaskDoneCheckJob(private val fragment: FocusFragment, private val task: Task) {
    suspend operator fun invoke() {
        val currentId = fragment.userPreferences.currentFocusItemId.firstOrNull()
        // A null first value from the preference flow returns early, and -1 means no focus item,
        // which also stops here.
        val noFocusItem = (currentId ?: return) == -1

        if (noFocusItem) return

        FocusDoneDialog(fragment.requireContext()).apply {
            positiveClicked = { SetTaskDonePositiveAction(fragment, task, currentId).invoke() }
        }.showAlertDialog().show()
    }
}
