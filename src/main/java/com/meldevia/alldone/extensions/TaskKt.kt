package com.meldevia.alldone.extensions

import com.meldevia.alldone.model.Task

/**
 * Plain text of a task for sharing: the title, the note, then one line per list row. Numbered
 * rows count from 1 while they follow each other, bullets get "•", ticks "☑" or "☐".
 */
val Task.bodyFormatted: String
    get() {
        val lines = mutableListOf<String>()
        if (!title.isNullOrEmpty()) lines.add(title)
        val body = task.orEmpty()
        body.removeTicksFromString().takeIf { it.isNotBlank() }?.let { lines.add(it) }
        var number = 0
        body.getTicksFromString().forEach { row ->
            val node = row.stringNode
            number = if (node?.isNumber == true) number + 1 else 0
            when {
                node == null -> if (row.extraEditText.isNotBlank()) lines.add(row.extraEditText)
                node.isNumber -> lines.add("$number. ${node.str.orEmpty()}")
                node.isBullet -> lines.add("• ${node.str.orEmpty()}")
                else -> lines.add("${if (node.checked) "☑" else "☐"} ${node.str.orEmpty()}")
            }
        }
        return lines.joinToString("\n")
    }

@JvmName("bodyFormattedOf")
fun Task.getBodyFormatted(): CharSequence = bodyFormatted
