/*
 * Holds one points entry with its amount, type label and date.
 */
package com.meldevia.alldone.model

import java.util.Date

data class Point (
    val id: Int,
    val points: Int,
    val type: String,
    val date: Date
)
