/*
 * Launches SelectedTasksDeleter for the given adapter in the fragment's lifecycle scope on each
 * call; the position argument is not used.
 */
package com.meldevia.alldone.ui.calendar

import androidx.lifecycle.lifecycleScope
import com.meldevia.alldone.ui.deleted.DeletedAdapter
import kotlinx.coroutines.launch

internal class SelectedTasksHandler(
    private val fragment: CalendarFragment,
    private val adapter: DeletedAdapter,
) : (Int) -> Unit {
    override fun invoke(position: Int) {
        fragment.lifecycleScope.launch {
            SelectedTasksDeleter(adapter, fragment).delete()
        }
    }
}
