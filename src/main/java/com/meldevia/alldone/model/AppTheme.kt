package com.meldevia.alldone.model

import androidx.appcompat.app.AppCompatDelegate

/**
 * The night-mode choices stored by the settings; modeNight is the AppCompatDelegate mode saved.
 */
enum class AppTheme(val modeNight: Int) {
    FOLLOW_SYSTEM(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
    DARK(AppCompatDelegate.MODE_NIGHT_YES),
    LIGHT(AppCompatDelegate.MODE_NIGHT_NO);

    companion object {
        /** Index 1 is dark and index 2 is light, as the settings switch reads them. */
        val THEME_ARRAY = arrayOf(FOLLOW_SYSTEM, DARK, LIGHT)
    }
}
