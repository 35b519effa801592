/*
 * Hides the task card, writes -1 as the current focus item id without waiting for the write, and
 * unsets the start button's bottom constraint.
 */
package com.meldevia.alldone.ui.focus

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class HideTaskCardAction(private val fragment: FocusFragment) : () -> Unit {
    override fun invoke() {
        fragment.taskIncluded.visibility = View.GONE
        // TaskClickListener writes a clicked task's id to this same setting.
        fragment.lifecycleScope.launch { fragment.userPreferences.setCurrentFocusItemId(-1) }
        // Release the start button's bottom constraint to the now hidden task card
        fragment.startButton.updateLayoutParams<ConstraintLayout.LayoutParams> {
            bottomToTop = ConstraintLayout.LayoutParams.UNSET
        }
    }
}
