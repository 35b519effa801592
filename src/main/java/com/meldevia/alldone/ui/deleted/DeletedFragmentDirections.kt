/*
 * Builds the navigation requests that leave the deleted-items screen, either for the add-task
 * screen or for the tasks screen. Callers use the two companion factory functions. Each returns a
 * NavDirections whose action id picks the route and whose arguments getter copies the stored
 * values into a Bundle under fixed string keys. The private data classes only hold those values.
 */
package com.meldevia.alldone.ui.deleted

import android.os.Bundle
import androidx.navigation.NavDirections
import com.meldevia.alldone.R

/**
 * The private constructor leaves this class usable only through its companion factories.
 */
class DeletedFragmentDirections private constructor() {
  /**
   * As a data class, its equals compares listOfGroups by array reference, not by contents.
   */
  private data class ActionDeletedFragmentToAddTaskFragment(
    val taskId: String? = null,
    val groupName: String? = null,
    val listOfGroups: Array<String>? = null,
    val priority: String? = null,
    val status: String? = null,
    val bgColor: String? = null,
    val date: String? = null,
    val repeat: String? = null,
    val title: String? = null,
    val body: String? = null,
    val reminderDate: String? = null
  ) : NavDirections {
    override val actionId: Int get() = R.id.action_deletedFragment_to_addTaskFragment

    /**
     * A new Bundle is built on each read. Null values are written under their key as null entries,
     * so every key is present.
     */
    override val arguments: Bundle get() {
      val result = Bundle()
      result.putString("taskId", this.taskId)
      result.putString("groupName", this.groupName)
      result.putStringArray("listOfGroups", this.listOfGroups)
      result.putString("priority", this.priority)
      result.putString("status", this.status)
      result.putString("bgColor", this.bgColor)
      result.putString("date", this.date)
      result.putString("repeat", this.repeat)
      result.putString("title", this.title)
      result.putString("body", this.body)
      result.putString("reminderDate", this.reminderDate)
      return result
    }
  }

  private data class ActionDeletedFragmentToTasksFragment(
    val taskId: String? = null,
    val groupName: String? = null
  ) : NavDirections {
    override val actionId: Int get() = R.id.action_deletedFragment_to_tasksFragment

    override val arguments: Bundle get() {
      val result = Bundle()
      result.putString("taskId", this.taskId)
      result.putString("groupName", this.groupName)
      return result
    }
  }

  companion object {
    /**
     * Every parameter defaults to null, so callers can name only the ones they have.
     */
    fun actionDeletedFragmentToAddTaskFragment(
      taskId: String? = null,
      groupName: String? = null,
      listOfGroups: Array<String>? = null,
      priority: String? = null,
      status: String? = null,
      bgColor: String? = null,
      date: String? = null,
      repeat: String? = null,
      title: String? = null,
      body: String? = null,
      reminderDate: String? = null
    ): NavDirections = ActionDeletedFragmentToAddTaskFragment(taskId, groupName, listOfGroups,
        priority, status, bgColor, date, repeat, title, body, reminderDate)

    /**
     * For example, a call with only groupName = "Work" gives a bundle with taskId null and
     * groupName "Work".
     */
    fun actionDeletedFragmentToTasksFragment(
      taskId: String? = null,
      groupName: String? = null
    ): NavDirections = ActionDeletedFragmentToTasksFragment(taskId, groupName)
  }
}
