/*
 * Holds the task ids and an add-task flag passed to the reminder bottom sheet, and converts them
 * to and from a Bundle or a SavedStateHandle under the keys "taskIds" and "isAddTask". Both
 * readers require taskIds and throw IllegalArgumentException when it is absent or null. The flag
 * is optional: when its key is absent, both readers fall back to false, matching the constructor
 * default.
 */
package com.meldevia.alldone.ui.bottomsheets

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

/**
 * The default lets callers build the args with task ids alone, as when the sheet is not opened for
 * a new task.
 */
data class ReminderBottomSheetArgs(
    val taskIds: Array<String>,
    val isAddTask: Boolean = false
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putStringArray("taskIds", this.taskIds)
        // The flag is always written, so a round trip through toBundle never reaches the false
        // fallback in fromBundle.
        result.putBoolean("isAddTask", this.isAddTask)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result["taskIds"] = this.taskIds
        result["isAddTask"] = this.isAddTask
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ReminderBottomSheetArgs {
            bundle.classLoader = ReminderBottomSheetArgs::class.java.classLoader
            val taskIds: Array<String>?
            if (bundle.containsKey("taskIds")) {
                taskIds = bundle.getStringArray("taskIds")
                if (taskIds == null) {
                    throw IllegalArgumentException("Argument \"taskIds\" is marked as non-null but was passed a null value.")
                } else {
                    // The flag is read only after taskIds has passed its checks, so a bundle
                    // without taskIds fails even if isAddTask is present.
                    return ReminderBottomSheetArgs(
                        taskIds,
                        if (bundle.containsKey("isAddTask")) bundle.getBoolean("isAddTask") else false
                    )
                }
            } else {
                throw IllegalArgumentException("Required argument \"taskIds\" is missing and does not have an android:defaultValue")
            }
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): ReminderBottomSheetArgs {
            val taskIds: Array<String>
            if (savedStateHandle.contains("taskIds")) {
                taskIds = savedStateHandle.get<Array<String>>("taskIds")
                    ?: throw IllegalArgumentException("Argument \"taskIds\" is marked as non-null but was passed a null value")
                return ReminderBottomSheetArgs(
                    taskIds,
                    if (savedStateHandle.contains("isAddTask")) savedStateHandle.get<Boolean>("isAddTask")
                            ?: throw IllegalArgumentException("Argument \"isAddTask\" of type boolean does not support null values") else false
                )
            } else {
                throw IllegalArgumentException("Required argument \"taskIds\" is missing and does not have an android:defaultValue")
            }
        }
    }
}
