package com.meldevia.alldone.ui.focus

import com.meldevia.alldone.model.Task

import java.util.Comparator

/**
 * Comparator that orders tasks by last update time, newest first.
 */
class LastUpdatedDescending : Comparator<Task?> {
    override fun compare(first: Task?, second: Task?): Int {
        // Arguments are swapped for newest first; a null task or time sorts last.
        return compareValues(second?.lastUpdated?.time, first?.lastUpdated?.time)
    }
}
