package com.meldevia.alldone.ui.task.adapter

/**
 * One checklist line of a task body: its text and whether it is ticked, a bullet or a numbered
 * line. Stored in the body as "^%t" + marker + str + "t%^".
 */
data class StringNode(
    val id: Int,
    var str: String?,
    var checked: Boolean = false,
    var isBullet: Boolean = false,
    var isNumber: Boolean = false
)
