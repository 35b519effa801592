package com.meldevia.alldone.tasks

import android.app.Application
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskGroup
import com.meldevia.alldone.ui.task.adapter.ExpandableDataProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExpandableDataProviderTest {

    private fun task(id: Int) = Task(
        id = id, userId = "u", title = "t$id", task = null, startDate = null, lastUpdated = null,
        groups = null, repeat = null, status = null, priority = null, bgColor = null, latitude = null,
        longitude = null, distance = null, imageUrl = null, voiceUrl = null, duration = null, collaboratorId = null
    )

    private fun ids(provider: ExpandableDataProvider, group: Int) =
        (0 until provider.getChildCount(group)).map { provider.getChildItem(group, it)!!.id }

    private fun provider() = ExpandableDataProvider().apply {
        setData(listOf(TaskGroup("A", listOf(task(1), task(2), task(3))), TaskGroup("B", listOf(task(4), task(5)))))
    }

    @Test
    fun savedOrderIsAppliedPerGroupAndUnsavedTasksComeFirst() {
        val provider = provider()
        // 3 and 1 have saved places in group 0; 2 has none; 5 was saved in another group (counts as unsaved)
        provider.reSortData(hashMapOf(3 to (0 to 0), 1 to (0 to 1), 5 to (0 to 2), 4 to (1 to 3)))

        assertEquals(listOf(2, 3, 1), ids(provider, 0))
        assertEquals(listOf(5, 4), ids(provider, 1))
        assertEquals(2, provider.groupsCount)
        assertEquals(5, provider.totalItemsCount)
    }

    @Test
    fun movedAndRemovedChildrenAreFoundByIdAndUndoPutsThemBack() {
        val provider = provider()
        provider.moveChildItem(0, 0, 1, 1)
        assertEquals(listOf(2, 3), ids(provider, 0))
        assertEquals(listOf(4, 1, 5), ids(provider, 1))
        assertEquals(1, provider.getChildPosition(1))

        assertEquals(2, provider.removeChildById(1, 5))
        assertNull(provider.removeChildById(1, 5))
        assertNull(provider.getChildPosition(5))
        provider.undoLastRemoval()
        assertEquals(listOf(4, 1, 5), ids(provider, 1))
    }
}
