/*
 * Carries the calendar screen's single optional taskId argument and converts it to and from a
 * Bundle or a SavedStateHandle under the key taskId.
 */
package com.meldevia.alldone.ui.calendar

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

public data class CalendarFragmentArgs(
  public val taskId: String? = null
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putString("taskId", this.taskId)
    return result
  }

  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("taskId", this.taskId)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): CalendarFragmentArgs {
      bundle.setClassLoader(CalendarFragmentArgs::class.java.classLoader)
      // A missing key gives null, the same as the constructor default, so a round trip through
      // toBundle keeps the value.
      val __taskId : String?
      if (bundle.containsKey("taskId")) {
        __taskId = bundle.getString("taskId")
      } else {
        __taskId = null
      }
      return CalendarFragmentArgs(__taskId)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): CalendarFragmentArgs {
      val __taskId : String?
      if (savedStateHandle.contains("taskId")) {
        __taskId = savedStateHandle["taskId"]
      } else {
        __taskId = null
      }
      return CalendarFragmentArgs(__taskId)
    }
  }
}
