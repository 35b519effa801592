package com.meldevia.alldone.ui.focus

import com.meldevia.alldone.model.Task

import java.util.Comparator

/**
 * Comparator that orders tasks by last update time, newest first.
 */
class LastUpdatedDescending : Comparator<Task?> {
    override fun compare(obj0: Task?, obj1: Task?): Int {
        // Arguments are swapped for newest first; a null task or time sorts last.
        return compareValues(obj1?.lastUpdated?.time, obj0?.lastUpdated?.time)
    }
}
