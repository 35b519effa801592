/*
 * Response body that carries a single server task in its data field.
 */
package com.meldevia.alldone.model

data class TaskResponse(
    val data: TaskFromServer
)
