/*
 * Maps one of the app's base colour resource ids to its paired stroke or bottom-bar colour
 * resource. The pair is resolved through ContextCompat against the given context, so callers get a
 * colour int ready to apply, never a resource id. Each method is a lookup with no state.
 */
package com.meldevia.alldone.util

import android.content.Context
import androidx.core.content.ContextCompat
import com.meldevia.alldone.R

object ColorsHelper {

    /**
     * resId must be a resource id such as R.color.clearRed, not an already resolved colour value,
     * because the when compares resource ids. Any unlisted id resolves to clearWhiteBottomBar.
     */
    fun getStrokeColors(context: Context, resId: Int): Int {
        return ContextCompat.getColor(
            context,
            when (resId) {
                R.color.clearRed -> R.color.clearRedStroke
                R.color.clearOrange -> R.color.clearOrangeStroke
                R.color.clearYellow -> R.color.clearYellowStroke
                R.color.clearGreen -> R.color.clearGreenStroke
                R.color.clearBlue -> R.color.clearBlueStroke
                R.color.clearTeal -> R.color.clearTealStroke
                R.color.clearPurple -> R.color.clearPurpleStroke
                R.color.clearPink -> R.color.clearPinkStroke
                R.color.clearBrown -> R.color.clearBrownStroke
                R.color.clearGrey -> R.color.clearGreyStroke
                R.color.clearLightBlue -> R.color.clearLightBlueStroke
                R.color.clearWhite -> R.color.clearWhiteStroke

                else -> R.color.clearWhiteBottomBar
            }
        )
    }

    /**
     * There is no clearWhite case, so clearWhite and every unlisted id fall through to
     * clearWhiteBottomBar.
     */
    fun getBottomBarColors(context: Context, resId: Int): Int {
        return ContextCompat.getColor(
            context,
            when (resId) {
                R.color.clearRed -> R.color.clearRedBottomBar
                R.color.clearOrange -> R.color.clearOrangeBottomBar
                R.color.clearYellow -> R.color.clearYellowBottomBar
                R.color.clearGreen -> R.color.clearGreenBottomBar
                R.color.clearBlue -> R.color.clearBlueBottomBar
                R.color.clearTeal -> R.color.clearTealBottomBar
                R.color.clearPurple -> R.color.clearPurpleBottomBar
                R.color.clearPink -> R.color.clearPinkBottomBar
                R.color.clearBrown -> R.color.clearBrownBottomBar
                R.color.clearGrey -> R.color.clearGreyBottomBar
                R.color.clearLightBlue -> R.color.clearLightBlueBottomBar

                else -> R.color.clearWhiteBottomBar
            }
        )
    }

}
