/*
 * Named, described tag grouping tasks; id defaults to zero, tasks to empty.
 */
package com.meldevia.alldone.model

data class Tag(
    val id: Int = 0,
    val name: String,
    val description: String,
    val tasks: List<Task> = emptyList()
)
