/*
 * Pairs a fixed id and icon with option text that can be changed.
 */
package com.meldevia.alldone.model

data class OptionItem(val id: Int, var text: String, val icon: Int)
