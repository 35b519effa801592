/*
 * Builds the task-list widget and routes its clicks. The add button opens the tasks screen through
 * a deep link. Rows are filled through ItemsCollectionRemoteViewsService. Row clicks come back to
 * this provider as CLICK_ACTION broadcasts, which onReceive turns into deep links carrying a group
 * name or a task id. onUpdate also stores a view model's task flow in the companion object, where
 * it outlives the call.
 */
package com.meldevia.alldone.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews

import androidx.navigation.NavDeepLinkBuilder

import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.model.TaskGroup
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.util.TranslationManager

import kotlinx.coroutines.flow.Flow

import timber.log.Timber

/**
 * Implementation of App Widget functionality.
 */
class TasksWidgetProvider : AppWidgetProvider() {

    /**
     * onReceive reads EXTRA_ITEM and EXTRA_GROUP from the intent of the clicked row.
     */
    companion object {
        val EXTRA_ITEM = "id"
        val EXTRA_GROUP = "group"

        val CLICK_ACTION = "com.meldevia.alldone.widget.CLICK_ACTION"

        /**
         * Reading this before the first onUpdate throws UninitializedPropertyAccessException.
         */
        lateinit var tasks: Flow<List<TaskGroup>>
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // The lazy delegates are local to each pass, so every widget id builds its own
        // preferences, repository and view model.
        for (appWidgetId in appWidgetIds) {
            val userPreferences by lazy { UserPreferencesRepository(context) }
            val repository by lazy { TaskRepository(DatabaseManager.provideTaskDao()) }
            val mainViewModel by lazy {
                MainViewModel(
                    userPreferences,
                    repository,
                    TranslationManager.getTranslatedMap(
                        context,
                    ),
                )
            }
            // This reads mainViewModel, so all three lazy values are built here. Each id
            // overwrites the flow, and after the loop it holds the last id's flow.
            tasks = mainViewModel.allTasksFlow
            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.widget_items_collection)

            views.apply {
                setOnClickPendingIntent(R.id.item_add_task_button, pendingIntentNewTask(context))

                val serviceIntent = Intent(context, ItemsCollectionRemoteViewsService::class.java)
                serviceIntent.putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetId
                )
                // Putting the intent's own URI into its data makes the intents for different
                // widget ids unequal under filterEquals, so the system does not share one adapter
                // between them.
                serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))
                setRemoteAdapter(R.id.items_list_view, serviceIntent)

                val clickIntentTemplate = Intent(context, TasksWidgetProvider::class.java)
                clickIntentTemplate.action = CLICK_ACTION
                clickIntentTemplate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                clickIntentTemplate.data = Uri.parse(clickIntentTemplate.toUri(Intent.URI_INTENT_SCHEME))
                // From Android 12 a mutability flag is required. The intent is mutable so that
                // each row's fill-in intent can add its extras. Request code 0 is shared, and the
                // per-id data URI keeps the pending intents apart.
                val clickPendingIntentTemplate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.getBroadcast(context, 0, clickIntentTemplate,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                } else {
                    PendingIntent.getBroadcast(context, 0, clickIntentTemplate,
                        PendingIntent.FLAG_UPDATE_CURRENT)
                }
                setPendingIntentTemplate(R.id.items_list_view, clickPendingIntentTemplate)
                // The notify call makes the list ask the factory for its data again. If either
                // call throws, the error is logged and the loop moves on to the next id.
                try {
                    appWidgetManager.updateAppWidget(appWidgetId, views)
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.items_list_view)
                } catch (e: Exception) {
                    Timber.e(e, "Some error updating widget2")
                }
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    private fun pendingTask(context: Context, id: Int): PendingIntent? {
        return NavDeepLinkBuilder(context)
            .setGraph(R.navigation.nav_host)
            .setArguments(Bundle().apply {
                // The id is passed as a string argument, so id 7 becomes "7".
                putString(
                    "taskId",
                    id.toString()
                )
            })
            .setDestination(R.id.tasksFragment)
            .createPendingIntent()
    }

    private fun pendingGroups(context: Context, group: Int): PendingIntent? {
        return NavDeepLinkBuilder(context)
            .setGraph(R.navigation.nav_host)
            .setArguments(Bundle().apply {
                putString(
                    "groupName",
                    group.toString()
                )
            })
            .setDestination(R.id.tasksFragment)
            .createPendingIntent()
    }

    /**
     * No arguments are set, so this opens the tasks screen plainly.
     */
    private fun pendingIntentNewTask(context: Context): PendingIntent? {
        return NavDeepLinkBuilder(context)
            .setGraph(R.navigation.nav_host)
            .setDestination(R.id.tasksFragment)
            .createPendingIntent()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A group extra takes priority. For example, group 2 sends groupName "2" and returns at
        // once, even when an item id is also present.
        if (intent?.action == CLICK_ACTION) {
            val group = intent.getIntExtra(EXTRA_GROUP, -1)
            if (group != -1) {
                val pending = context?.let { pendingGroups(it, group) }
                pending?.send()
                return
            }
            val id = intent.getIntExtra(EXTRA_ITEM, 0)
            // A missing item id defaults to 0, so the click is dropped.
            if (id == 0) {
                return
            }
            val pending = context?.let { pendingTask(it, id) }
            pending?.send()
        }
        // Other broadcasts, and clicks on task rows, reach the base class, which dispatches the
        // widget update callbacks.
        super.onReceive(context, intent)
    }
}
