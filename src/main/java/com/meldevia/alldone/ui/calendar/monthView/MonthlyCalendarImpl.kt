package com.meldevia.alldone.ui.calendar.monthView

/**
 * Six rows of seven days, enough for any month's grid.
 */
const val DAYCODE_PATTERN = "yyyy-MM-dd"
const val YEAR_PATTERN = "yyyy"
const val DAYS_CNT = 42
