/*
 * Pairs a string with a list of StringNode values; neither field is nullable.
 */
package com.meldevia.alldone.model

import com.meldevia.alldone.ui.task.adapter.StringNode

data class TextTickNode(
    val nodes: List<StringNode>,
    val string: String,
)
