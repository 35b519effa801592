/*
 * Carries an optional task id as a navigation argument under the key "taskId", converting it to
 * and from a Bundle or a SavedStateHandle. Each to* method pairs with a from* method through that
 * shared key.
 */
package com.meldevia.alldone.ui.focus

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class FocusFragmentArgs(
    val taskId: String? = null,
) : NavArgs {
    fun toBundle() =
        Bundle().apply {
            putString("taskId", this@FocusFragmentArgs.taskId)
        }

    fun toSavedStateHandle() =
        SavedStateHandle().apply {
            set("taskId", this@FocusFragmentArgs.taskId)
        }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): FocusFragmentArgs {
            bundle.setClassLoader(FocusFragmentArgs::class.java.classLoader)
            return FocusFragmentArgs(
                taskId = bundle.run {
                    // A missing key and a stored null both read back as null, so an absent
                    // argument and an explicit null cannot be told apart.
                    if (containsKey("taskId")) bundle.getString("taskId") else null
                },
            )
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle) =
            FocusFragmentArgs(
                taskId = savedStateHandle.run {
                    if (contains("taskId")) get<String?>("taskId") else null
                },
            )
    }
}
