/*
 * Reloads all tasks when the emitted sort type differs from the adapter's, or when there is no
 * adapter yet.
 */
package com.meldevia.alldone.ui.task

import kotlinx.coroutines.flow.FlowCollector

internal class SortTypeCollector(
    private val fragment: TasksFragment,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (fragment.mAdapter == null || value != fragment.mAdapter?.sortType)
            fragment.mainViewModel.getAllTasks()
    }
}
