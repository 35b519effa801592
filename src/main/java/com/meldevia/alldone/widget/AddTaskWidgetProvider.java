/*
 * Home-screen widget provider whose widget instances each show the add-task layout, with a button
 * that opens MainActivity. Broadcasts go to the default AppWidgetProvider handling, which passes
 * update requests on to onUpdate.
 */
package com.meldevia.alldone.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.meldevia.alldone.MainActivity;
import com.meldevia.alldone.R;


public final class AddTaskWidgetProvider extends AppWidgetProvider {
    @Override
    public final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A null id array means there are no widgets to update.
        if (appWidgetIds == null) {
            return;
        }
        for (int i : appWidgetIds) {
            // Request code 0 and an equal intent for every id give one shared PendingIntent;
            // FLAG_IMMUTABLE stops anyone who sends it from changing it.
            PendingIntent activity = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            RemoteViews remoteViews = new RemoteViews(context != null ? context.getPackageName() : null, R.layout.widget_add_task);
            remoteViews.setOnClickPendingIntent(R.id.item_add_task_button, activity);
            // With no manager, the views are built for that id but never applied.
            if (appWidgetManager != null) {
                appWidgetManager.updateAppWidget(i, remoteViews);
            }
        }
    }
}
