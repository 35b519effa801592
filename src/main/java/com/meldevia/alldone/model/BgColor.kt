/*
 * Lists the task background colours, each tied to a colour resource. The toBgColor function maps
 * server strings to these constants by exact name, and null becomes WHITE.
 */
package com.meldevia.alldone.model

import com.meldevia.alldone.R

enum class BgColor(val resId: Int) {
    WHITE(R.color.clearWhite),
    RED(R.color.clearRed),
    ORANGE(R.color.clearOrange),
    YELLOW(R.color.clearYellow),
    GREEN(R.color.clearGreen),
    TEAL(R.color.clearTeal),
    BLUE(R.color.clearBlue),
    LIGHT_PURPLE(R.color.clearLightBlue),
    PURPLE(R.color.clearPurple),
    PINK(R.color.clearPink),
    BROWN(R.color.clearBrown),
    GRAY(R.color.clearGrey)
}
