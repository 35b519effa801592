/*
 * Defines focus techniques as ordered lists of sections plus a colour resource. POMODORO
 * alternates four work sections of 1500 with breaks of 300, and its final break is 1200.
 */
package com.meldevia.alldone.model

import com.meldevia.alldone.R

enum class FocusTechnique(val listOfSections: List<FocusSection>, val color: Int) {
    POMODORO(mutableListOf(
        FocusSection(0, 1500),
        FocusSection(1, 300, true),
        FocusSection(2, 1500),
        FocusSection(3, 300, true),
        FocusSection(4, 1500),
        FocusSection(5, 300, true),
        FocusSection(6, 1500),
        FocusSection(7, 1200, true)
    ), R.color.red)
}
