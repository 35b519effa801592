/*
 * Carries the array of task ids handed to the priority bottom sheet and converts it to and from
 * the two forms navigation uses, a Bundle and a SavedStateHandle. Both directions use the same
 * "taskIds" key, so a value written by toBundle or toSavedStateHandle reads back through the
 * matching companion factory. Neither factory supplies a default: a missing key or a null array
 * ends in IllegalArgumentException.
 */
package com.meldevia.alldone.ui.bottomsheets

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

/**
 * Because taskIds is an array, the generated equals and hashCode compare it by reference, not by
 * its contents.
 */
data class PriorityBottomSheetArgs(
    val taskIds: Array<String>
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putStringArray("taskIds", this.taskIds)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result["taskIds"] = this.taskIds
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PriorityBottomSheetArgs {
            bundle.classLoader = PriorityBottomSheetArgs::class.java.classLoader
            val taskIds: Array<String>?
            if (bundle.containsKey("taskIds")) {
                taskIds = bundle.getStringArray("taskIds")
                // A key that is present but holds null is rejected separately from the missing-key
                // case below.
                if (taskIds == null) {
                    throw IllegalArgumentException("Argument \"taskIds\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"taskIds\" is missing and does not have an android:defaultValue")
            }

            return PriorityBottomSheetArgs(taskIds)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): PriorityBottomSheetArgs {
            val taskIds: Array<String>
            // Unlike fromBundle, no class loader is set here, and a stored null falls through to
            // the elvis throw.
            if (savedStateHandle.contains("taskIds")) {
                taskIds = savedStateHandle.get<Array<String>>("taskIds")
                    ?: throw IllegalArgumentException("Argument \"taskIds\" is marked as non-null but was passed a null value")
            } else {
                throw IllegalArgumentException("Required argument \"taskIds\" is missing and does not have an android:defaultValue")
            }

            return PriorityBottomSheetArgs(taskIds)
        }
    }
}
