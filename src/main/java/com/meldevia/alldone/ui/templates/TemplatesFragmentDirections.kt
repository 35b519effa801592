/*
 * Builds the navigation actions from the templates screen. One opens the add-task screen with
 * optional prefilled task fields, and one opens the premium dialog. Both are created through the
 * companion factories, because the constructor and the argument class are private. The add-task
 * action packs its fields into a Bundle under fixed string keys, and the destination must read
 * them by the same names.
 */
package com.meldevia.alldone.ui.templates

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.meldevia.alldone.R

class TemplatesFragmentDirections private constructor() {
  private data class ActionTemplateFragmentToAddTaskFragment(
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
    override val actionId: Int
      get() = R.id.action_templateFragment_to_addTaskFragment

    /**
     * The Bundle is rebuilt on every read. Null fields are still written, so each key is present
     * with a null value rather than absent.
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("taskId", this.taskId)
        result.putString("groupName", this.groupName)
        // This is the only array argument, so the destination must read it back as a string array,
        // not a string.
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

  companion object {
    /**
     * Every argument defaults to null, so a call with no arguments opens add-task with nothing
     * prefilled.
     */
    fun actionTemplateFragmentToAddTaskFragment(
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
    ): NavDirections = ActionTemplateFragmentToAddTaskFragment(
      taskId,
      groupName,
      listOfGroups,
      priority,
      status,
      bgColor,
      date,
      repeat,
      title,
      body,
      reminderDate
    )

    /**
     * This action carries no arguments, so its action id alone is enough.
     */
    fun actionTemplateFragmentToPremiumDialog(): NavDirections =
        ActionOnlyNavDirections(R.id.action_templateFragment_to_premiumDialog)
  }
}
