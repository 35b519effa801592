/*
 * Holds the required taskIds string array for the color sheet and moves it in and out of a Bundle
 * or a SavedStateHandle under the same "taskIds" key. The two factories mirror each other: each
 * throws IllegalArgumentException when the key is absent or maps to null. As a result, a built
 * instance always carries a non-null array.
 */
package com.meldevia.alldone.ui.bottomsheets

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

/**
 * Because the property is an array, the generated equals and hashCode compare it by identity, not
 * by contents.
 */
data class ColorBottomSheetArgs(
  val taskIds: Array<String>
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putStringArray("taskIds", this.taskIds)
    return result
  }

  fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("taskIds", this.taskIds)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): ColorBottomSheetArgs {
      // The class loader is set before any read, so values the bundle still has to unmarshal can
      // be resolved.
      bundle.setClassLoader(ColorBottomSheetArgs::class.java.classLoader)
      val __taskIds : Array<String>?
      if (bundle.containsKey("taskIds")) {
        __taskIds = bundle.getStringArray("taskIds")
        // A key that is present but holds null is rejected separately from a missing key, so each
        // case gets its own message.
        if (__taskIds == null) {
          throw IllegalArgumentException("Argument \"taskIds\" is marked as non-null but was passed a null value.")
        }
      } else {
        throw IllegalArgumentException("Required argument \"taskIds\" is missing and does not have an android:defaultValue")
      }
      return ColorBottomSheetArgs(__taskIds)
    }

    @JvmStatic
    fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
        ColorBottomSheetArgs {
      val __taskIds : Array<String>?
      if (savedStateHandle.contains("taskIds")) {
        __taskIds = savedStateHandle["taskIds"]
        if (__taskIds == null) {
          throw IllegalArgumentException("Argument \"taskIds\" is marked as non-null but was passed a null value")
        }
      } else {
        throw IllegalArgumentException("Required argument \"taskIds\" is missing and does not have an android:defaultValue")
      }
      return ColorBottomSheetArgs(__taskIds)
    }
  }
}
