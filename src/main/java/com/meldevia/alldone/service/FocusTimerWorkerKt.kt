/*
 * Holds the remaining-millis input key and two section codes, focus and break.
 */
@file:JvmName("FocusTimerWorkerKt")

package com.meldevia.alldone.service

const val EXTRA_MILLIS_LEFT = "EXTRA_MILLIS_LEFT"

const val EXTRA_SECTION_FOCUS = 0

const val EXTRA_SECTION_BREAK = 1
