/*
 * Tints the stop, start and next buttons with the given color, then switches the fragment to its
 * premium-user UI.
 */
package com.meldevia.alldone.ui.focus

import android.content.res.ColorStateList

internal suspend fun FocusFragment.applyPremiumTint(color: Int) {
    stopButton.backgroundTintList = ColorStateList.valueOf(color)
    startButton.backgroundTintList = ColorStateList.valueOf(color)
    nextButton.backgroundTintList = ColorStateList.valueOf(color)

    showPremiumUserUI()
}
