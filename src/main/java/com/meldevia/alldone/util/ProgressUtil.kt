package com.meldevia.alldone.util

import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskStatus

object ProgressUtil {

    fun getTasksDoneProgress(list: List<Task?>): Int {
        return if (list.isEmpty()) {
            0
        } else {
            // Null entries count toward the total but never as done. The result truncates: 2 of 3
            // done gives 66.
            val tasksDone = list.count { it?.status == TaskStatus.DONE }
            (tasksDone / list.size.toDouble() * 100).toInt()
        }
    }

    // Return value to be used in UI:
    // Progress of 0-100% --> "0-100%"
    // Progress less than 0% or more than 100% --> "-%"
    fun getPercentage(progress: Int): String {
        return if (progress in 0..100) {
            "$progress%"
        } else {
            "-%"
        }
    }

}
