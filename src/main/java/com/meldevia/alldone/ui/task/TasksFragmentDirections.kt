/*
 * Builds the NavDirections values that move the tasks screen to other destinations: each companion
 * factory returns one, pairing an action id from R.id with an argument Bundle. Destinations that
 * take no arguments get an ActionOnlyNavDirections, and the others get a private data class that
 * holds the arguments as properties. Those classes rebuild their Bundle on every read of
 * arguments, using string keys spelled exactly like the property names. A NavController can
 * navigate with any result, since it needs only actionId and arguments.
 */
package com.meldevia.alldone.ui.task

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.meldevia.alldone.R

/**
 * The private constructor means no instance is ever made; callers use only the companion
 * functions.
 */
class TasksFragmentDirections private constructor() {
  /**
   * All eleven values default to null, and each one is still written to the bundle, so a null
   * entry is present as a key mapped to null rather than left out.
   */
  private data class ActionTasksFragmentToAddTaskFragment(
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
    val reminderDate: String? = null,
  ) : NavDirections {
    override val actionId: Int = R.id.action_tasksFragment_to_addTaskFragment

    /**
     * Each access builds a new Bundle from the current properties, so changing a returned bundle
     * does not affect this object or later reads.
     */
    override val arguments: Bundle
      get() {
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

  /**
   * Carries at most one task id; a null taskId is stored under the "taskId" key as null.
   */
  private data class ActionTasksFragmentToCalendarFragment(
    val taskId: String? = null,
  ) : NavDirections {
    override val actionId: Int = R.id.action_tasksFragment_to_calendarFragment

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("taskId", this.taskId)
        return result
      }
  }

  /**
   * taskIds is required and non-null, but an empty array is accepted and passed through as an
   * empty array. Because it is a data class with an Array property, equals compares the array by
   * reference, not by content.
   */
  private data class ActionTasksFragmentToPriorityDialog(
    val taskIds: Array<String>,
  ) : NavDirections {
    override val actionId: Int = R.id.action_tasksFragment_to_priorityDialog

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putStringArray("taskIds", this.taskIds)
        return result
      }
  }

  private data class ActionTasksFragmentToStatusDialog(
    val taskIds: Array<String>,
  ) : NavDirections {
    override val actionId: Int = R.id.action_tasksFragment_to_statusDialog

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putStringArray("taskIds", this.taskIds)
        return result
      }
  }

  /**
   * isAddTask is always written as a primitive boolean, so the key is present even when the
   * default false is used.
   */
  private data class ActionTasksFragmentToAddReminderDialog(
    val taskIds: Array<String>,
    val isAddTask: Boolean = false,
  ) : NavDirections {
    override val actionId: Int = R.id.action_tasksFragment_to_addReminderDialog

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putStringArray("taskIds", this.taskIds)
        result.putBoolean("isAddTask", this.isAddTask)
        return result
      }
  }

  private data class ActionTasksFragmentToAddColorDialog(
    val taskIds: Array<String>,
  ) : NavDirections {
    override val actionId: Int = R.id.action_tasksFragment_to_addColorDialog

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putStringArray("taskIds", this.taskIds)
        return result
      }
  }

  /**
   * Has the same shape as the calendar action; only the action id differs.
   */
  private data class ActionTasksFragmentToFocusFragment(
    val taskId: String? = null,
  ) : NavDirections {
    override val actionId: Int = R.id.action_tasksFragment_to_focusFragment

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("taskId", this.taskId)
        return result
      }
  }

  /**
   * Every factory is declared to return NavDirections, so callers never see the private classes,
   * only actionId and arguments.
   */
  companion object {
    /**
     * For example, actionTasksFragmentToAddTaskFragment(taskId = "a1") yields a bundle with
     * "taskId" mapped to "a1" and ten more keys mapped to null.
     */
    fun actionTasksFragmentToAddTaskFragment(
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
      reminderDate: String? = null,
    ): NavDirections = ActionTasksFragmentToAddTaskFragment(
        taskId, groupName, listOfGroups, priority, status, bgColor, date, repeat, title,
        body,
        reminderDate)

    /**
     * With no arguments, ActionOnlyNavDirections supplies an empty Bundle alongside the action id.
     */
    fun actionTasksFragmentToAboutFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_tasksFragment_to_aboutFragment)

    fun actionTasksFragmentToCalendarFragment(taskId: String? = null): NavDirections =
        ActionTasksFragmentToCalendarFragment(taskId)

    fun actionTasksFragmentToMainFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_tasksFragment_to_mainFragment)

    fun actionTasksFragmentToPriorityDialog(taskIds: Array<String>): NavDirections =
        ActionTasksFragmentToPriorityDialog(taskIds)

    fun actionTasksFragmentToStatusDialog(taskIds: Array<String>): NavDirections =
        ActionTasksFragmentToStatusDialog(taskIds)

    /**
     * Callers that omit isAddTask get false in the bundle.
     */
    fun actionTasksFragmentToAddReminderDialog(taskIds: Array<String>, isAddTask: Boolean =
        false): NavDirections = ActionTasksFragmentToAddReminderDialog(taskIds, isAddTask)

    fun actionTasksFragmentToAddColorDialog(taskIds: Array<String>): NavDirections =
        ActionTasksFragmentToAddColorDialog(taskIds)

    fun actionTasksFragmentToSettingsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_tasksFragment_to_settingsFragment)

    fun actionTasksFragmentToProfileFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_tasksFragment_to_profileFragment)

    fun actionTasksFragmentToFocusFragment(taskId: String? = null): NavDirections =
        ActionTasksFragmentToFocusFragment(taskId)

    fun actionTasksFragmentToTemplateFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_tasksFragment_to_templateFragment)

    fun actionTasksFragmentToDeletedFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_tasksFragment_to_deletedFragment)

    fun actionTasksFragmentToPremiumDialog(): NavDirections =
        ActionOnlyNavDirections(R.id.action_tasksFragment_to_premiumDialog)

    fun actionTasksFragmentToFeedbackFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_tasksFragment_to_feedbackFragment)

    /**
     * Like the other argument-free actions, this one relies only on the action id to pick its
     * target.
     */
    fun actionTasksFragmentToSortDialog(): NavDirections =
        ActionOnlyNavDirections(R.id.action_tasksFragment_to_sortDialog)
  }
}
