/*
 * One settings row; the three nullable mode flags stay null unless set, and both premium flags
 * default to false.
 */
package com.meldevia.alldone.model

data class Setting(
    val id: Int,
    val str: String,
    var icon: Int? = null,
    var isDarkMode: Boolean? = null,
    var isYellowMode: Boolean? = null,
    var isGreenMode: Boolean? = null,
    val isPremium: Boolean = false,
    val isPremiumPurchased: Boolean = false
)
