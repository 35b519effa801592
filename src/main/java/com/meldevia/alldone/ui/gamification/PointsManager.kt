package com.meldevia.alldone.ui.gamification

/**
 * Compile-time point values per action kind, inlined wherever they are read.
 */
const val NEXT_LEVEL_CONSTANT = 34
const val PER_DONE_POINTS = 5
const val PER_TASK_POINTS = 5
const val PER_FOCUS_POINTS = 13
const val PER_INVITE_POINTS = 34
