package com.meldevia.alldone.ui.task

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.meldevia.alldone.model.TaskPriority
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.service.UpdateTaskWorker
import com.meldevia.alldone.ui.task.adapter.StringNode
import java.util.Calendar
import java.util.Date

class TasksViewModel : ViewModel() {

  /**
   * Calculates if time passed for given due date
   */
  fun checkIfTimePassed(date: Date?): Boolean {
    val currentCalendar = Calendar.getInstance()
    val currentTime = Date()
    currentCalendar.time = currentTime
    val dueDateCalendar = Calendar.getInstance()
    // A null due date becomes a new Date taken after currentTime, so a null date never counts as
    // passed.
    val dueDateTime = date ?: Date()
    dueDateCalendar.time = dueDateTime

    return currentCalendar.after(dueDateCalendar)
  }

  /**
   * Parse given collaboration emails string to list
   */
  fun parseCollaborationEmails(selectedCollaborations: String?): List<String> {
    val collabList = mutableListOf<String>()
    // Input without a comma becomes one entry, and a null input gives an empty list.
    if (selectedCollaborations != null && selectedCollaborations.contains(",")) {
      selectedCollaborations.split(",").forEach {
        collabList.add(it)
      }
    } else {
      selectedCollaborations?.let { collabList.add(it) }
    }
    val emails = mutableListOf<String>()
    collabList.map { contact ->
      val text = contact.substringAfter("[").substringBefore("]")
      val arrs = text.split("!")
      if (arrs.size == 2) {
        emails.add(arrs[0])
      } else {
        // A single malformed entry discards every email, not just that one.
        return listOf()
      }
    }
    return emails
  }

  /**
   * Schedules work request job in work manager
   */
  fun scheduleJob(createdTaskId: String, context: Context, withoutUi: Boolean = false
    , title: String? = null, desc: String? = null, desc2: String? = null) {
    // Create a Constraints object that defines when the task should run
    val constraints = Constraints.Builder()
      .build()

    val data = Data.Builder()
      .putString("task_id", createdTaskId)
      .putBoolean("without_ui", withoutUi)
      .putString("task_title", title)
      .putString("task_desc", desc)
      .putString("task_desc2", desc2)
      .build()

    // ...then create a OneTimeWorkRequest that uses those constraints
    val updateTaskWorkRequest = OneTimeWorkRequest.Builder(UpdateTaskWorker::class.java)
      .setConstraints(constraints)
      .setInputData(data)
      .build()

    // The request has no constraints, so WorkManager may run UpdateTaskWorker as soon as it can.
    WorkManager.getInstance(context).beginWith(updateTaskWorkRequest).enqueue()
  }

  /**
   * Transforms copied text markup into plain text
   */
  fun getCopiedText(body: String): String = body.replace("^%t", " ")
      .replace("t%^", "\n")
      .replace("!!", "\n")
      .replace("@@", "\n")
      .replace("\$\$", "\n")

  /**
   * Returns position of group based on name
   */
  fun getGroupPositionByName(task: String?): Int = when (task) {
    "work" -> 1
    "groceries" -> 2
    else -> 0
  }

  /**
   * Returns priority based on string
   */
  fun getPriorityByString(priority: String?): TaskPriority? = when(priority) {
      "critical" -> TaskPriority.CRITICAL
      "high" -> TaskPriority.HIGH
      "medium" -> TaskPriority.MEDIUM
      "low" -> TaskPriority.LOW
      else -> null
  }

  /**
   * Returns status based on string
   */
  fun getStatusByString(status: String?): TaskStatus? = when(status) {
      "todo" -> TaskStatus.TODO
      "in_progress" -> TaskStatus.IN_PROGRESS
      "done" -> TaskStatus.DONE
      else -> null
  }

  /**
   * Extracts group name based on given position
   */
  fun getGroupNameByPosition(group: Int?) = when(group) {
    // Must stay the inverse of getGroupPositionByName: 1 is work, 2 is groceries, and any other
    // value, including null, is personal.
    1 -> "work"
    2 -> "groceries"
    else -> "personal"
  }

  /**
   * Calculate and updates calendar time prepopulate based on given value
   */
  fun updateCalendarPrepopulate(argsSelectedTaskDate: String?, calendarToday: Calendar): Date {
    // This mutates calendarToday in place. Unknown or null values only clear seconds. "next_week"
    // adds 8 days, not 7.
    when (argsSelectedTaskDate) {
      "today" -> calendarToday.add(Calendar.HOUR_OF_DAY, 1)
      "tomorrow" -> calendarToday.add(Calendar.DAY_OF_YEAR, 1)
      "next_week" -> calendarToday.add(Calendar.DAY_OF_YEAR, 8)
      "upcoming" -> calendarToday.add(Calendar.MONTH, 1)
    }
    // Seconds and milliseconds are cleared so the result falls on a whole minute.
    calendarToday[Calendar.SECOND] = 0
    calendarToday[Calendar.MILLISECOND] = 0
    return calendarToday.time
  }

  /**
   * Returns formatted text and checkboxes
   */
  fun getAllTicksAndTextsCombined(
    descriptionText: String,
    listOfStrings: List<Pair<String?, StringNode?>>
  ): String {
    var updatedDesc = descriptionText
    listOfStrings.forEachIndexed { index, pair ->
      if (pair.second != null) {
        // Each node is wrapped as "^%t" + marker + text + "t%^", which getCopiedText turns back
        // into plain text. Marker priority is number, then bullet, then checked. A checked "milk"
        // gives "^%t!!milkt%^".
        updatedDesc += "^%t"
        updatedDesc += when {
          pair.second!!.isNumber -> "@@"
          pair.second!!.isBullet -> "\$\$"
          pair.second!!.checked -> "!!"
          else -> ""
        }
        updatedDesc += pair.second!!.str ?: ""
        updatedDesc += "t%^"
      } else {
        // An empty text entry adds one space unless it is the last entry.
        if (index != listOfStrings.size - 1 && pair.first?.isEmpty() == true) {
          // not the last entry
          updatedDesc += " "
        }
        updatedDesc += if (pair.first != null) pair.first else ""
      }
    }
    return updatedDesc
  }

  /**
   * Returns date name based on position
   */
  fun getDateNameByPosition(groupPosition: Int) = when(groupPosition) {
    0 -> "today"
    1 -> "tomorrow"
    2 -> "next_week"
    3 -> "upcoming"
    else -> null
  }

  /**
   * Returns priority name based on position
   */
  fun getPriorityNameByPosition(groupPosition: Int) = when(groupPosition) {
    0 -> "critical"
    1 -> "high"
    2 -> "medium"
    3 -> "low"
    else -> null
  }

  /**
   * Returns status name based on position
   */
  fun getStatusNameByPosition(groupPosition: Int) = when(groupPosition) {
    0 -> "in_progress"
    1 -> "todo"
    2 -> "done"
    else -> null
  }
}
