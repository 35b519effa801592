/*
 * Carries a status bottom sheet's single navigation argument, an array of task ids, and converts
 * it to and from a Bundle or a SavedStateHandle under the key "taskIds". Both companion factories
 * throw IllegalArgumentException when the key is absent or its value is null, so a built instance
 * always holds a non-null array. equals, hashCode and toString are overridden so that the array is
 * handled by its elements rather than by its identity.
 */
package com.meldevia.alldone.ui.bottomsheets

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class StatusBottomSheetArgs(
    val taskIds: Array<String>
) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putStringArray("taskIds", this.taskIds)
        return result
    }

    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("taskIds", this.taskIds)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
            if (other !is StatusBottomSheetArgs) return false
            // The array is compared by content, not by reference
            if (!taskIds.contentEquals(other.taskIds)) return false
            return true
    }

    override fun hashCode(): Int {
        // The hash is built from the array's elements, so two args that equals treats as equal
        // also hash alike.
        return taskIds.contentHashCode()
    }

    override fun toString(): String {
        // contentToString lists the elements, giving for example
        // "StatusBottomSheetArgs(taskIds=[a, b])".
        return "StatusBottomSheetArgs(taskIds=${taskIds.contentToString()})"
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): StatusBottomSheetArgs {
            // The bundle's class loader is set before any value is read from it.
            bundle.classLoader = StatusBottomSheetArgs::class.java.classLoader
            // An absent key and a key mapped to null are separate failures, each with its own
            // message.
            if (!bundle.containsKey("taskIds")) {
                throw IllegalArgumentException("Required argument \"taskIds\" is missing and does not have an android:defaultValue")
            }
            val taskIds : Array<String>?
            taskIds = bundle.getStringArray("taskIds")
            if (taskIds == null) {
                throw IllegalArgumentException("Argument \"taskIds\" is marked as non-null but was passed a null value.")
            }
            return StatusBottomSheetArgs(
                taskIds
            )
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): StatusBottomSheetArgs {
            // The same two checks as fromBundle run in the same order: absent key first, then null
            // value.
            if (!savedStateHandle.contains("taskIds")) {
                throw IllegalArgumentException("Required argument \"taskIds\" is missing and does not have an android:defaultValue")
            }
            val taskIds : Array<String>?
            taskIds = savedStateHandle["taskIds"]
            if (taskIds == null) {
                throw IllegalArgumentException("Argument \"taskIds\" is marked as non-null but was passed a null value")
            }
            return StatusBottomSheetArgs(
                taskIds
            )
        }
    }
}
