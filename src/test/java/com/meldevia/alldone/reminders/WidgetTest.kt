package com.meldevia.alldone.reminders

import android.app.Application
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.offMain
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.widget.ItemsCollectionRemoteViewsFactory
import com.meldevia.alldone.widget.TasksWidgetProvider
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

// The plain Application with the database App opens: App also starts WorkManager, which allows one start per process.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetTest {

    private val context: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun openDatabase() = DatabaseManager.initAllDoneDatabase(context)

    @Test
    fun widgetListsTasksByGroupAndOpensTheTappedOne() {
        val ids = offMain { listOf(addTask("Write report", "work"), addTask("Buy milk", "groceries")) }
        val factory = ItemsCollectionRemoteViewsFactory(context, Intent())
        factory.onCreate()

        // Personal (empty), Work, its task, Groceries, its task.
        assertEquals(5, factory.count)
        assertEquals(listOf("Personal", "Work", "Write report", "Groceries", "Buy milk"), (0 until 5).map { rowText(factory, it) })

        val click = Intent(context, TasksWidgetProvider::class.java).setAction(TasksWidgetProvider.CLICK_ACTION)
            .putExtra(TasksWidgetProvider.EXTRA_ITEM, ids[1])
        TasksWidgetProvider().onReceive(context, click)
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals(
            ids[1].toString(),
            opened.getBundleExtra("android-support-nav:controller:deepLinkExtras")?.getString("taskId")
        )
    }

    private fun rowText(factory: ItemsCollectionRemoteViewsFactory, position: Int): String {
        val row = factory.getViewAt(position).apply(context, FrameLayout(context))
        val text = row.findViewById<TextView>(R.id.group_title) ?: row.findViewById(R.id.task_title)
        return text.text.toString()
    }

    private suspend fun addTask(title: String, group: String): Int = TaskRepository(DatabaseManager.provideTaskDao())
        .insertOrReplace(
            Task(
                userId = "u1", title = title, task = null, startDate = Date(), lastUpdated = Date(), groups = group,
                repeat = null, status = null, priority = null, bgColor = null, latitude = null, longitude = null,
                distance = null, imageUrl = null, voiceUrl = null, duration = null, collaboratorId = null
            )
        )!!.toInt()
}
