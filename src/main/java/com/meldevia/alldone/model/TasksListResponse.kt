/*
 * Response body that carries a list of server tasks, possibly empty, in its data field.
 */
package com.meldevia.alldone.model

data class TasksListResponse(
    val data: List<TaskFromServer>,
)
