/*
 * One reminder choice with styled text and a drawable icon; it starts disabled unless isEnabled is
 * given.
 */
package com.meldevia.alldone.model

import android.text.SpannableString
import androidx.annotation.DrawableRes

data class ReminderOptionItem(
    val id: Int,
    var text: SpannableString,
    @DrawableRes val icon: Int,
    var isEnabled: Boolean = false
)
