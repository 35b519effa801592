/*
 * Debounces SearchView text changes on the lifecycle's coroutine scope. Each change cancels the
 * pending job and launches a new one that waits period milliseconds before passing the text to
 * callback. Only text left unchanged for that long is delivered.
 */
package com.meldevia.alldone.ui.location

import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DebounceQueryListener(
    lifecycle: Lifecycle,
    internal val period: Long,
    internal val callback: (String) -> Unit
) : SearchView.OnQueryTextListener {
    private var searchJob: Job? = null
    private val coroutineScope = lifecycle.coroutineScope

    override fun onQueryTextChange(newText: String?): Boolean {
        searchJob?.cancel()
        searchJob = coroutineScope.launch {
            // Null text still cancels the previous job, but its new job delivers nothing.
            newText?.let {
                delay(period)
                callback(it)
            }
        }
        return false
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }
}
