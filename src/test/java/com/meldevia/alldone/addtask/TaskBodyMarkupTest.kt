package com.meldevia.alldone.addtask

import com.meldevia.alldone.extensions.getTicksFromString
import com.meldevia.alldone.extensions.removeTicksFromString
import com.meldevia.alldone.ui.task.TasksViewModel
import com.meldevia.alldone.ui.task.adapter.StringNode
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The sheet writes its note and checklist as one body string and reads it back on the next open.
 */
class TaskBodyMarkupTest {

    @Test
    fun bodyWrittenFromTheChecklistReadsBackTheSameRows() {
        val rows = arrayListOf<Pair<String?, StringNode?>>(
            null to StringNode(1, "Milk", checked = true),
            null to StringNode(2, "Bread", isNumber = true),
            null to StringNode(3, "Eggs", isBullet = true),
            null to StringNode(4, "Jam"),
            "" to null
        )
        val body = TasksViewModel().getAllTicksAndTextsCombined("Shop", rows)
        assertEquals("Shop^%t!!Milkt%^^%t@@Breadt%^^%t\$\$Eggst%^^%tJamt%^", body)

        val read = body.getTicksFromString()
        assertEquals("Shop", body.removeTicksFromString())
        assertEquals(listOf("Milk", "Bread", "Eggs", "Jam"), read.map { it.stringNode?.str })
        assertEquals(listOf(true, false, false, false), read.map { it.stringNode?.checked })
        assertEquals(
            body,
            TasksViewModel().getAllTicksAndTextsCombined("Shop", read.map { it.extraEditText to it.stringNode })
        )
    }
}
