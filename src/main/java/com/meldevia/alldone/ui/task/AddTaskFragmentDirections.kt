/*
 * Builds the navigation actions that lead away from the add-task screen, each pairing a
 * destination action id with a Bundle of arguments. Callers use only the companion functions,
 * which return NavDirections, so the private data classes stay hidden. Each data class holds its
 * argument values and writes them into a Bundle under fixed string keys, which the destination
 * must read back under the same names. The premium action carries no arguments.
 */
package com.meldevia.alldone.ui.task

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.meldevia.alldone.R

/**
 * The private constructor means no instance is ever made; all access goes through the companion
 * object.
 */
class AddTaskFragmentDirections private constructor() {
  private data class ActionAddTaskFragmentToAddReminderDialog(
    val taskIds: Array<String>,
    val isAddTask: Boolean = false
  ) : NavDirections {
    override val actionId: Int = R.id.action_addTaskFragment_to_addReminderDialog

    override val arguments: Bundle
      get() {
        // A new Bundle is built on every read of arguments, so a receiver that changes one Bundle
        // does not affect later reads.
        val result = Bundle()
        result.putStringArray("taskIds", this.taskIds)
        // isAddTask is always written, so the destination sees an explicit false when the caller
        // used the default.
        result.putBoolean("isAddTask", this.isAddTask)
        return result
      }
  }

  private data class ActionAddTaskFragmentToChangeColorDialog(
    val taskIds: Array<String>
  ) : NavDirections {
    override val actionId: Int = R.id.action_addTaskFragment_to_changeColorDialog

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putStringArray("taskIds", this.taskIds)
        return result
      }
  }

  private data class ActionAddTaskFragmentToFocusFragment(
    val taskId: String? = null
  ) : NavDirections {
    override val actionId: Int = R.id.action_addTaskFragment_to_focusFragment

    override val arguments: Bundle
      get() {
        val result = Bundle()
        // When taskId is null, the key is still stored with a null value rather than left out.
        result.putString("taskId", this.taskId)
        return result
      }
  }

  private data class ActionAddTaskFragmentToPriorityDialog(
    val taskIds: Array<String>
  ) : NavDirections {
    override val actionId: Int = R.id.action_addTaskFragment_to_priorityDialog

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putStringArray("taskIds", this.taskIds)
        return result
      }
  }

  private data class ActionAddTaskFragmentToStatusDialog(
    val taskIds: Array<String>
  ) : NavDirections {
    override val actionId: Int = R.id.action_addTaskFragment_to_statusDialog

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putStringArray("taskIds", this.taskIds)
        return result
      }
  }

  companion object {
    fun actionAddTaskFragmentToAddReminderDialog(taskIds: Array<String>, isAddTask: Boolean =
        false): NavDirections = ActionAddTaskFragmentToAddReminderDialog(taskIds, isAddTask)

    fun actionAddTaskFragmentToChangeColorDialog(taskIds: Array<String>): NavDirections =
        ActionAddTaskFragmentToChangeColorDialog(taskIds)

    fun actionAddTaskFragmentToStatusDialog(taskIds: Array<String>): NavDirections =
        ActionAddTaskFragmentToStatusDialog(taskIds)

    fun actionAddTaskFragmentToPriorityDialog(taskIds: Array<String>): NavDirections =
        ActionAddTaskFragmentToPriorityDialog(taskIds)

    /**
     * ActionOnlyNavDirections supplies only the action id, with an empty argument Bundle.
     */
    fun actionAddTaskFragmentToPremiumDialog(): NavDirections =
        ActionOnlyNavDirections(R.id.action_addTaskFragment_to_premiumDialog)

    fun actionAddTaskFragmentToFocusFragment(taskId: String? = null): NavDirections =
        ActionAddTaskFragmentToFocusFragment(taskId)
  }
}
