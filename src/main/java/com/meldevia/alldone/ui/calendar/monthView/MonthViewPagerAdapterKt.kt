/*
 * Declares PREFILLED_MONTHS, a package-level integer constant.
 */
package com.meldevia.alldone.ui.calendar.monthView

const val PREFILLED_MONTHS = 251
