/*
 * Immutable value pairing an id with an optional StringNode and extra text.
 */
package com.meldevia.alldone.ui.task.adapter

data class CheckboxType(
    val id: Int,
    val stringNode: StringNode? = null,
    val extraEditText: String = ""
)
