/*
 * Holds a repeat setup: selected day numbers plus repeat and until periods as strings.
 */
package com.meldevia.alldone.model

data class RepeatingConfiguration(
    var listOfSelectedDays: List<Int>,
    var repeatPeriod: String,
    var untilPeriod: String,
)
