/*
 * Month grid size: 6 week rows of 7 day columns, 42 cells.
 */
package com.meldevia.alldone.ui.calendar.monthView

const val ROW_COUNT = 6
const val COLUMN_COUNT = 7
