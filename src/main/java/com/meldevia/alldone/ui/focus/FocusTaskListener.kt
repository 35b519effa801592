package com.meldevia.alldone.ui.focus

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.meldevia.alldone.extensions.vibrate
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.ui.deleted.DeletedAdapter

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Listener for clicks on the tasks in the focus task list.
 */
class FocusTaskListener(private val fragment: FocusFragment) : DeletedAdapter.Listener {
    /**
     * Called when task is clicked in the Focus list
     * @param task Task item that's clicked
     */
    override fun onTaskClicked(task: Task, position: Int) {
        // Saving the focused id runs on the IO dispatcher and is not awaited, so the sheet and
        // details may update before it finishes.
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            fragment.userPreferences.setCurrentFocusItemId(task.id)
        }
        fragment.taskBottomSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
        fragment.setDetailsOfTaskToFocus(task)
    }

    /**
     * A long click only vibrates; the selection list is not used.
     */
    override fun onLongClicked(task: Task, selectItems: ArrayList<Int>) {
        fragment.requireActivity().vibrate()
    }

}
