/*
 * Default expanding settings; expansion is measured from 0 (collapsed) to 1000 (expanded).
 */
package com.meldevia.alldone.ui.task.views.expandable

import android.widget.LinearLayout

const val DEFAULT_ORIENTATION = LinearLayout.VERTICAL

/**
 * Equals EXP_STATE_EXPANDED.
 */
const val DEFAULT_EXP_STATE = 1000.0f

const val DEFAULT_DURATION = 300L

const val DEFAULT_PARALLAX = 0.5f

const val EXP_STATE_COLLAPSED = 0.0f

const val EXP_STATE_EXPANDED = 1000.0f
