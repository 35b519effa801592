/*
 * Holds the two optional string arguments of the task list screen, taskId and groupName, and
 * converts them to and from a Bundle or a SavedStateHandle under those same keys. A missing key
 * reads back as null, so a round trip keeps both values, nulls included.
 */
package com.meldevia.alldone.ui.task

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class TasksFragmentArgs(
  val taskId: String? = null,
  val groupName: String? = null
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("taskId", this.taskId)
    result.putString("groupName", this.groupName)
    return result
  }

  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("taskId", this.taskId)
    result.set("groupName", this.groupName)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): TasksFragmentArgs {
      // Sets the class loader before any read, so unparcelling uses this module's classes.
      bundle.classLoader = TasksFragmentArgs::class.java.classLoader
      val __taskId : String?
      if (bundle.containsKey("taskId")) {
        __taskId = bundle.getString("taskId")
      } else {
        __taskId = null
      }
      val __groupName : String?
      if (bundle.containsKey("groupName")) {
        __groupName = bundle.getString("groupName")
      } else {
        __groupName = null
      }
      return TasksFragmentArgs(__taskId, __groupName)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): TasksFragmentArgs {
      val __taskId : String?
      if (savedStateHandle.contains("taskId")) {
        __taskId = savedStateHandle["taskId"]
      } else {
        __taskId = null
      }
      val __groupName : String?
      if (savedStateHandle.contains("groupName")) {
        __groupName = savedStateHandle["groupName"]
      } else {
        __groupName = null
      }
      return TasksFragmentArgs(__taskId, __groupName)
    }
  }
}
