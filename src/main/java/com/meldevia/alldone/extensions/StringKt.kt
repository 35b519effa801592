package com.meldevia.alldone.extensions

import android.view.View
import com.meldevia.alldone.ui.task.adapter.CheckboxType
import com.meldevia.alldone.ui.task.adapter.StringNode

private const val TICK_START = "^%t"
private const val TICK_END = "t%^"

/**
 * Splits a task body written by getAllTicksAndTextsCombined into its list rows: one row with a
 * [StringNode] per "^%t[@@|$$|!!]text t%^" block, and one row with extraEditText for each
 * non-empty text between or after the blocks. The text before the first block is the note
 * ([removeTicksFromString]) and gives no row, so a body without blocks gives an empty list.
 */
fun String.getTicksFromString(): List<CheckboxType> {
    val rows = mutableListOf<CheckboxType>()
    var start = indexOf(TICK_START)
    if (start < 0) return rows
    while (start < length) {
        val blockStart = indexOf(TICK_START, start)
        if (blockStart != start) {
            // Text up to the next block (or the end) is an extra text row.
            val textEnd = if (blockStart < 0) length else blockStart
            rows.add(CheckboxType(View.generateViewId(), null, substring(start, textEnd)))
            start = textEnd
            continue
        }
        var textStart = blockStart + TICK_START.length
        val node = StringNode(View.generateViewId(), "")
        when {
            startsWith("@@", textStart) -> node.isNumber = true
            startsWith("\$\$", textStart) -> node.isBullet = true
            startsWith("!!", textStart) -> node.checked = true
        }
        if (node.isNumber || node.isBullet || node.checked) textStart += 2
        val blockEnd = indexOf(TICK_END, textStart).let { if (it < 0) length else it }
        node.str = substring(textStart, blockEnd)
        rows.add(CheckboxType(node.id, node, ""))
        start = minOf(length, blockEnd + TICK_END.length)
    }
    return rows
}

@JvmName("getTicksFromStringOf")
fun getTicksFromString(body: String): List<CheckboxType> = body.getTicksFromString()

/**
 * The note of a task body: its text before the first tick block (the whole text if it has none).
 */
fun String.removeTicksFromString(): String = indexOf(TICK_START).let { if (it < 0) this else substring(0, it) }

@JvmName("removeTicksFromStringOf")
fun removeTicksFromString(body: String): String = body.removeTicksFromString()
