/*
 * Exercises TaskRepository against the app database that DatabaseManager opens on the Robolectric
 * application. A task is inserted, read back through the allTasks flow and by id, and counted in a
 * date window. Its status, priority and backend id are then changed, and a second test clears
 * status and priority. setUp builds a new repository before each test, and every read takes only
 * the first value a flow emits.
 */
package com.meldevia.alldone.data

import android.app.Application
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskPriority
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.offMain
import com.meldevia.alldone.repository.TaskRepository
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TaskRepositoryTest {

    private lateinit var repository: TaskRepository

    @Before
    fun setUp() {
        // This runs first so the DAO asked for on the next line belongs to a database opened on
        // this test's application.
        DatabaseManager.initAllDoneDatabase(RuntimeEnvironment.getApplication())
        repository = TaskRepository(DatabaseManager.provideTaskDao())
    }

    /**
     * Arguments are positional and follow Task's constructor order, so reordering that constructor
     * changes what these tests store. Id 0 is passed, and the real id comes back from
     * insertOrReplace.
     */
    private fun task(title: String, start: Date?) = Task(
        0, null, "user-1", title, "body", start, Date(), "work", null,
        TaskStatus.TODO, TaskPriority.HIGH, BgColor.GREEN,
        null, null, null, null, null, 1800, null
    )

    @Test
    fun taskIsStoredReadBackAndUpdated() = offMain {
        val start = Date(1_700_000_000_000L)
        // insertOrReplace returns a nullable id. The !! fails the test at once if none came back,
        // and the id is narrowed to Int to compare with Task.id.
        val id = repository.insertOrReplace(task("Buy milk", start))!!.toInt()

        val stored = repository.allTasks.first().single()
        assertEquals(id, stored.id)
        assertEquals("Buy milk", stored.title)
        assertEquals(start, stored.startDate)
        assertEquals(TaskStatus.TODO, stored.status)
        assertEquals(BgColor.GREEN, stored.bgColor)
        // The window runs from start-1 ms to start+1 ms, that is 1_699_999_999_999 to
        // 1_700_000_000_001, so only the one stored start date falls inside it.
        assertEquals(1, repository.getTasksCount(Date(start.time - 1), Date(start.time + 1)).first())

        // Each update is read back through getTask by id rather than through allTasks.
        repository.setTaskStatusDone(id, Date())
        repository.setTaskPriorityLow(id, Date())
        repository.updateTaskBackendId(id, 77)
        val updated = repository.getTask(id).first()!!
        assertEquals(TaskStatus.DONE, updated.status)
        assertEquals(TaskPriority.LOW, updated.priority)
        assertEquals(77, updated.taskId)

        // nukeDb runs on the IO dispatcher. Afterwards allTasks must emit an empty list.
        withContext(Dispatchers.IO) { DatabaseManager.nukeDb() }
        assertTrue(repository.allTasks.first().isEmpty())
    }

    @Test
    fun clearingStatusAndPriorityLeavesTheTaskReadable() = offMain {
        // A null start date is accepted on insert.
        val id = repository.insertOrReplace(task("Call mom", null))!!.toInt()
        repository.setTaskStatusNone(id, Date())
        repository.setTaskPriorityNone(id, Date())

        val cleared = repository.allTasks.first().single()
        // Clearing stores null rather than falling back to some default enum value.
        assertNull(cleared.status)
        assertNull(cleared.priority)
        assertEquals("Call mom", cleared.title)
    }
}
