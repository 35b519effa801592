/*
 * Responds to task row clicks on the focus screen through the deleted-items adapter's listener
 * interface.
 */
package com.meldevia.alldone.ui.focus

import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.meldevia.alldone.extensions.vibrate
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.ui.deleted.DeletedAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TaskClickListener(private val fragment: FocusFragment) :
    DeletedAdapter.Listener {
    override fun onTaskClicked(task: Task, position: Int) {
        // The id is saved on the IO dispatcher without waiting, so the sheet opens and the details
        // show at once.
        fragment.lifecycleScope.launch(Dispatchers.IO) {
            fragment.userPreferences.setCurrentFocusItemId(task.id)
        }
        fragment.taskBottomSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
        fragment.setDetailsOfTaskToFocus(task)
    }

    /**
     * Long clicks only vibrate, and both arguments go unused.
     */
    override fun onLongClicked(task: Task, selectItems: ArrayList<Int>) {
        fragment.requireActivity().vibrate()
    }
}
