package com.meldevia.alldone.util

import com.meldevia.alldone.extensions.getTicksFromString
import com.meldevia.alldone.extensions.removeTicksFromString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The plain Application: these rules need none of App's start-up.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TickMarkupTest {

    @Test
    fun markersTextRowsAndNoteAreSplitOut() {
        // As the shopping template writes it: a note, list lines, then a heading between blocks.
        val body = "Dairy^%t!!Milkt%^^%tCarrott%^Fresh produce^%t@@Applest%^^%t\$\$t%^ end"
        val rows = body.getTicksFromString()

        assertEquals("Dairy", body.removeTicksFromString())
        assertEquals(listOf("Milk", "Carrot", null, "Apples", "", null), rows.map { it.stringNode?.str })
        assertEquals(listOf("", "", "Fresh produce", "", "", " end"), rows.map { it.extraEditText })
        val nodes = rows.mapNotNull { it.stringNode }
        assertEquals(listOf(true, false, false, false), nodes.map { it.checked })
        assertEquals(listOf(false, false, true, false), nodes.map { it.isNumber })
        assertEquals(listOf(false, false, false, true), nodes.map { it.isBullet })
        assertTrue(rows.all { it.stringNode == null || it.stringNode!!.id == it.id })
    }

    @Test
    fun plainTextHasNoRowsAndStaysWhole() {
        assertTrue("just a note".getTicksFromString().isEmpty())
        assertEquals("just a note", "just a note".removeTicksFromString())
        assertEquals("", "^%tAt%^".removeTicksFromString())
    }
}
