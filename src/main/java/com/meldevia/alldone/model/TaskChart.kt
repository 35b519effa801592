/*
 * Pairs a date with an integer count through read-only properties.
 */
package com.meldevia.alldone.model

import java.util.Date

data class TaskChart(val date: Date, val count: Int)
