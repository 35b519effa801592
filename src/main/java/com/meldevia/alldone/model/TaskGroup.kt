/*
 * Groups tasks under a title; count defaults to 0 and is not tied to items.size.
 */
package com.meldevia.alldone.model

data class TaskGroup(val title: String, val items: List<Task>, var count: Int = 0)
