/*
 * Package-level event constants, plus a mutable primaryColor that MonthViewPagerAdapter overwrites
 * on every bind.
 */
package com.meldevia.alldone.ui.calendar.monthView

const val REGULAR_EVENT_TYPE_ID = 1L

const val SOURCE_SIMPLE_CALENDAR = "simple-calendar"

var primaryColor = 0
const val TYPE_EVENT = 0
const val TYPE_TASK = 1
