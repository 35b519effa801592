package com.meldevia.alldone.ui.calendar

/**
 * Integer codes for the calendar view mode. Each value must stay distinct.
 */
const val CALENDAR_VIEW_DAILY = 0
const val CALENDAR_VIEW_WEEKLY = 1
const val CALENDAR_VIEW_MONTHLY = 2
