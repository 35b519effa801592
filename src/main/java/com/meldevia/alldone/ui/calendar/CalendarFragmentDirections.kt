/*
 * Builds the navigation actions that leave the calendar screen: to the add-task screen with eleven
 * optional arguments, to the premium dialog with none, and to a calendar dialog with an integer
 * pos. Callers go through the companion methods, since the class constructor is private and both
 * data classes are private.
 */
package com.meldevia.alldone.ui.calendar

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.meldevia.alldone.R

public class CalendarFragmentDirections private constructor() {
  private data class ActionCalendarFragmentToAddTaskFragment(
    public val taskId: String? = null,
    public val groupName: String? = null,
    public val listOfGroups: Array<String?>? = null,
    public val priority: String? = null,
    public val status: String? = null,
    public val bgColor: String? = null,
    public val date: String? = null,
    public val repeat: String? = null,
    public val title: String? = null,
    public val body: String? = null,
    public val reminderDate: String? = null
  ) : NavDirections {
    /**
     * The action id ties these arguments to the add-task route in the navigation graph.
     */
    public override val actionId: Int = R.id.action_calendarFragment_to_addTaskFragment

    /**
     * A fresh Bundle is built on each read and holds all eleven keys, null values included, so the
     * receiving screen finds each key present even when its value is null.
     */
    public override val arguments: Bundle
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

  private data class ActionCalendarFragmentToCalendarDialog(
    public val pos: Int = 0
  ) : NavDirections {
    public override val actionId: Int = R.id.action_calendarFragment_to_calendarDialog

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putInt("pos", this.pos)
        return result
      }
  }

  public companion object {
    public fun actionCalendarFragmentToAddTaskFragment(
      taskId: String? = null,
      groupName: String? = null,
      listOfGroups: Array<String?>? = null,
      priority: String? = null,
      status: String? = null,
      bgColor: String? = null,
      date: String? = null,
      repeat: String? = null,
      title: String? = null,
      body: String? = null,
      reminderDate: String? = null,
    ): NavDirections = ActionCalendarFragmentToAddTaskFragment(taskId, groupName, listOfGroups,
        priority, status, bgColor, date, repeat, title, body, reminderDate)

    /**
     * Without arguments, ActionOnlyNavDirections carries just the action id.
     */
    public fun actionCalendarFragmentToPremiumDialog(): NavDirections =
        ActionOnlyNavDirections(R.id.action_calendarFragment_to_premiumDialog)

    public fun actionCalendarFragmentToCalendarDialog(pos: Int = 0): NavDirections =
        ActionCalendarFragmentToCalendarDialog(pos)
  }
}
