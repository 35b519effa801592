/*
 * Wraps the single TaskFromServer found in the response's data field.
 */
package com.meldevia.alldone.model

data class AddTaskResponse(val data: TaskFromServer)
