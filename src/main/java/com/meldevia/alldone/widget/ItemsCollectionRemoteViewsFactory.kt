/*
 * Supplies the rows of a home-screen widget's task list, built from a snapshot of tasks sorted the
 * way the app's sorting-mode setting says. Each load reads the first value of the view model's
 * sorting-mode and task flows, sorts the tasks into groups, then flattens them into one list: a
 * header entry for each group followed by one entry for each of its tasks. The widget host then
 * asks for views by position, and each position is drawn as a group header or a task card. Each
 * row gets a fill-in intent that carries a task id or a group index. The list is empty until
 * onCreate or onDataSetChanged has run, and every position at or beyond its size gets the loading
 * layout.
 */
package com.meldevia.alldone.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.extensions.getTicksFromString
import com.meldevia.alldone.extensions.removeTicksFromString
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskGroup
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.util.TranslationManager

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull

/**
 * Class that fetches data and populates the collection in the widget
 */
class ItemsCollectionRemoteViewsFactory(
    private val context: Context,
    private val intent: Intent?
) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Flattened rows. A header entry has a title, no items and count set to its group's size. A
     * task entry has an empty title and exactly one task. getViewAt tells them apart only by
     * whether the title is empty, so group titles must not be empty.
     */
    internal var list = ArrayList<TaskGroup>()
    /**
     * Falls back to INVALID_APPWIDGET_ID when the intent is null or has no widget id extra.
     */
    private val appWidgetId: Int = intent?.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
    ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * The preferences, repository and view model below are lazy, so nothing is built until the
     * first load touches mainViewModel.
     */
    val userPreferences by lazy { UserPreferencesRepository(context) }
    val repository by lazy { TaskRepository(DatabaseManager.provideTaskDao()) }
    val mainViewModel by lazy {
        MainViewModel(userPreferences, repository, TranslationManager.getTranslatedMap(context))
    }

    override fun onCreate() {
        // runBlocking holds the calling thread until the data is ready. firstOrNull takes only the
        // first emission, so the widget shows a snapshot, and sorting mode 0 is used if the flow
        // ends without emitting. Null tasks are dropped before sorting.
        runBlocking {
            val sortingMode = mainViewModel.sortingMode.firstOrNull() ?: 0
            val allTasks = mainViewModel.allTasks.firstOrNull()?.filterNotNull() ?: emptyList()
            val sortedData = mainViewModel.getTasksSortedByType(sortingMode, allTasks, "")

            // Groups A (2 tasks) and B (1 task) flatten to [A header count 2, task, task, B header
            // count 1, task], which is 5 rows.
            withContext(Dispatchers.Main.immediate) {
                val content = mutableListOf<TaskGroup>()
                sortedData.forEach { group ->
                    content.add(
                        TaskGroup(
                            title = group.title,
                            items = emptyList(),
                            count = group.items.size
                        )
                    )
                    group.items.forEach { task ->
                        content.add(
                            TaskGroup(
                                title = "",
                                items = listOf(task),
                                count = 0
                            )
                        )
                    }

                }
                // Replaces the reference with a new list instead of changing the old one in place.
                list = ArrayList(content)
            }
        }
    }

    override fun onDataSetChanged() {
        // Runs the same load as onCreate to rebuild the snapshot each time the host reports that
        // the data changed.
        runBlocking {
            val sortingMode = mainViewModel.sortingMode.firstOrNull() ?: 0
            val allTasks = mainViewModel.allTasks.firstOrNull()?.filterNotNull() ?: emptyList()
            val sortedData = mainViewModel.getTasksSortedByType(sortingMode, allTasks, "")

            withContext(Dispatchers.Main.immediate) {
                val content = mutableListOf<TaskGroup>()
                sortedData.forEach { group ->
                    content.add(
                        TaskGroup(
                            title = group.title,
                            items = emptyList(),
                            count = group.items.size
                        )
                    )
                    group.items.forEach { task ->
                        content.add(
                            TaskGroup(
                                title = "",
                                items = listOf(task),
                                count = 0
                            )
                        )
                    }

                }
                list = ArrayList(content)
            }
        }
    }

    override fun onDestroy() {
        list.clear()
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getViewAt(position: Int): RemoteViews {
        // Positions outside 0 until getCount() get the loading layout instead of a row.
        return if (position < count && position >= 0) {
            if (list[position].title.isNotEmpty()) {
                constructRemoteGroupView(context, R.layout.widget_item_group, list[position])
            } else {
                // first() works here because a task entry always holds exactly one task.
                val item = list[position].items.first()
                constructRemoteTaskView(context, R.layout.widget_item_task, item)
            }
        } else { // Show loading screen until list is ready
            constructLoadingView(context, R.layout.widget_item_loading)
        }

    }

    /**
     * Returning null makes the host use its default loading view.
     */
    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int = 2 // We have 2 different views

    override fun getItemId(position: Int): Long {
        // The id is the position, so ids move when rows are added or reordered, which is why
        // hasStableIds is false.
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    companion object {
        internal fun constructRemoteTaskView(
            context: Context,
            layoutId: Int,
            task: Task
        ): RemoteViews {
            return RemoteViews(context.packageName, layoutId).apply {
                // construct the view for each section's row
                setViewVisibility(
                    R.id.task_title,
                    if (!task.title.isNullOrEmpty()) View.VISIBLE else View.GONE
                )
                setTextViewText(R.id.task_title, task.title)

                // Checklist ticks are appended to the body with the ticks removed. A newline goes
                // before every tick except index 0, and the index counts ticks with empty text
                // too. Ticks "a" and "b" add "a" and then "\nb".
                val ticks = task.task?.getTicksFromString()?.toMutableList() ?: mutableListOf()
                var body = task.task?.removeTicksFromString()
                for ((index, tick) in ticks.withIndex()) {
                    // Uses the tick's stringNode text, else its extraEditText. Ticks whose text is
                    // empty are skipped.
                    val text = tick.stringNode?.str ?: tick.extraEditText
                    if (text.isNotEmpty()) {
                        val textStyle = if (index != 0) "\n" else ""
                        body = body + textStyle + text
                    }
                }
                setViewVisibility(
                    R.id.task_body,
                    if (!body.isNullOrEmpty()) View.VISIBLE else View.GONE
                )
                setTextViewText(R.id.task_body, body)

                // A task with no colour uses WHITE, whose resId is a colour resource.
                val bgColor = (task.bgColor ?: BgColor.WHITE).resId // Color resource for the item background

                // RemoteViews.setColorStateList exists only from API 31, so on older versions the
                // row keeps the layout's own background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setColorStateList(
                        R.id.widget_item_container,
                        "setBackgroundTintList",
                        ContextCompat.getColorStateList(context, bgColor)
                    )
                }

                // Fill-in intents are merged into the collection's click template, so the title
                // and body clicks each carry this task's id.
                val bundle = Bundle().apply {
                    putInt(TasksWidgetProvider.EXTRA_ITEM, task.id)
                }
                val fillInIntent =
                    Intent().apply { putExtras(bundle) } // Make it possible to distinguish the individual on-click
                // action of a given item
                setOnClickFillInIntent(R.id.task_title, fillInIntent)
                setOnClickFillInIntent(R.id.task_body, fillInIntent)
            }
        }

        private fun changeBitmapColor(sourceBitmap: Bitmap, @ColorInt color: Int): Bitmap {
            val resultBitmap = Bitmap.createBitmap(
                sourceBitmap, 0, 0,
                sourceBitmap.width - 1, sourceBitmap.height - 1
            )
            val paint = Paint()
            val filter: ColorFilter =
                PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
            paint.setColorFilter(filter)
            val canvas = Canvas(resultBitmap)
            canvas.drawBitmap(resultBitmap, 0f, 0f, paint)
            return resultBitmap
        }

        internal fun constructRemoteGroupView(
            context: Context,
            layoutId: Int,
            group: TaskGroup
        ): RemoteViews {
            return RemoteViews(context.packageName, layoutId).apply {
                // construct a normal views for each section's row
                setTextViewText(R.id.group_title, group.title)
                // The count shows only when it is positive; otherwise the text is cleared.
                setTextViewText(
                    R.id.group_count,
                    if (group.count > 0) group.count.toString() else ""
                )

                val bundle = Bundle().apply {
                    // The lowercased title maps to an index: "Personal" gives 0, "WORK" gives 1,
                    // and any other title gives 2.
                    when (group.title.lowercase()) {
                        "personal" -> putInt(TasksWidgetProvider.EXTRA_GROUP, 0)
                        "work" -> putInt(TasksWidgetProvider.EXTRA_GROUP, 1)
                        else -> putInt(TasksWidgetProvider.EXTRA_GROUP, 2)
                    }
                }
                val groupIntent = Intent().apply { putExtras(bundle) }
                setOnClickFillInIntent(R.id.group_title, groupIntent)
                setOnClickFillInIntent(R.id.group_count, groupIntent)
            }
        }

        /**
         * A bare layout with no data or click handling.
         */
        internal fun constructLoadingView(context: Context, layoutId: Int): RemoteViews {
            return RemoteViews(context.packageName, layoutId)
        }
    }
}
