/*
 * Date-time pattern strings in 12-hour and 24-hour forms, with and without date.
 */
@file:JvmName("TasksViewModelKt")

package com.meldevia.alldone.ui.task

const val TIME_FORMAT_12H = "MMM dd, hh:mm a"
const val TIME_FORMAT_24H = "MMM dd, HH:mm"
const val TIME_ONLY_FORMAT_12H = "hh:mm a"
const val TIME_ONLY_FORMAT_24H = "HH:mm"
