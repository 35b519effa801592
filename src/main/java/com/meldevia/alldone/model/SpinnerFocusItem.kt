/*
 * Holds an item's numeric id, display text and completion flag together.
 */
package com.meldevia.alldone.model

data class SpinnerFocusItem(val id: Int, val text: String, val isDone: Boolean)
