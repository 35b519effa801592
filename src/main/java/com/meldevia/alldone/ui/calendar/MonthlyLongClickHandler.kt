package com.meldevia.alldone.ui.calendar

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Runs MonthlyLongClickDeleter in the fragment's lifecycle scope on each call, ignoring the
 * position passed in.
 */
internal class MonthlyLongClickHandler(private val fragment: CalendarFragment) : (Int) -> Unit {
    override fun invoke(position: Int) {
        fragment.lifecycleScope.launch {
            MonthlyLongClickDeleter(fragment).delete()
        }
    }
}
