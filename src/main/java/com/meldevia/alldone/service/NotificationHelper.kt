/*
 * Builds and posts the app's notifications: it registers the channels they use, then composes
 * reminder, focus-timer, audio, weekly, important and promotional notifications and hands them to
 * the notification manager. Channel ids are held in fields that createChannel overwrites with the
 * ids of the channels it registers, so methods calling setChannelId post to the registered
 * channels. On Android O and later a channel has to exist before a notification on it is shown, so
 * createChannel, createTimerNotificationChannel or createAudioNotificationChannel must run before
 * the matching show or get method. Tapping a notification opens a destination in the nav_host
 * graph through one of three private deep-link builders.
 */
package com.meldevia.alldone.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.navigation.NavDeepLinkBuilder
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.getTicksFromString
import com.meldevia.alldone.extensions.removeTicksFromString
import com.meldevia.alldone.model.AlarmNotification
import com.meldevia.alldone.service.recievers.ReminderNotificationReceiver

object NotificationHelper {

    /**
     * These defaults equal the ids createChannel assigns, so the fields are usable before it runs
     * and on versions below O, where channels are ignored.
     */
    private var remindersId: String = "01"
    private var focusId: String = "02"
    private var gamificationId: String = "03"
    private var importantId: String = "04"
    private var weeklyId: String = "05"
    private var promotionId: String = "06"

    /**
     * Registers six channels in one call on O and later; below O it does nothing. Registering an
     * id that already exists keeps the importance, vibration and light settings from the first
     * registration, so editing those values here does not change channels already on a device;
     * only name and description are updated. This also makes repeated calls, such as the one in
     * showTimerDoneNotification, harmless.
     */
    fun createChannel(context: Context) {

        val notificationManager = NotificationManagerCompat.from(context)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val reminders = NotificationChannel(
              "01",
              "Reminders",
              NotificationManagerCompat.IMPORTANCE_HIGH
            )
            reminders.description = "Reminders"
            reminders.enableVibration(true)
            reminders.enableLights(true)
            reminders.lightColor = Color.RED
            // Copying the id back keeps the field equal to the registered channel's id; each
            // channel below repeats this pattern.
            remindersId = reminders.id

            val focus = NotificationChannel(
              "02",
              "Focus",
              NotificationManagerCompat.IMPORTANCE_HIGH
            )
            focus.description = "Focus"
            focus.enableVibration(false)
            focus.enableLights(true)
            focus.lightColor = Color.BLUE
            focusId = focus.id

            val gamificationChannel = NotificationChannel(
              "03",
              "Gamification",
              NotificationManagerCompat.IMPORTANCE_DEFAULT
            )

            gamificationChannel.description = "Gamification"
            gamificationChannel.enableVibration(false)
            gamificationChannel.enableLights(true)
            gamificationChannel.lightColor = Color.GREEN
            gamificationId = gamificationChannel.id

            val importantChannel = NotificationChannel(
              "04",
              "Important messages",
              NotificationManagerCompat.IMPORTANCE_DEFAULT
            )

            importantChannel.description = "Important messages"
            importantChannel.enableVibration(false)
            importantChannel.enableLights(true)
            importantChannel.lightColor = Color.RED
            importantId = importantChannel.id

            val weeklyTips = NotificationChannel(
              "05",
              "Weekly tips",
              NotificationManagerCompat.IMPORTANCE_DEFAULT
            )
            weeklyTips.description = "Weekly tips"
            weeklyTips.enableVibration(true)
            weeklyTips.enableLights(true)
            weeklyTips.lightColor = Color.RED
            weeklyId = weeklyTips.id

            val promotionChannel = NotificationChannel(
              "06",
              "Promotion",
              NotificationManagerCompat.IMPORTANCE_HIGH
            )

            promotionChannel.description = "Promotion"
            promotionChannel.enableVibration(true)
            promotionChannel.enableLights(true)
            promotionChannel.lightColor = Color.RED
            promotionId = promotionChannel.id

            // Every channel configured above is registered here
            notificationManager.createNotificationChannels(
              listOf(
                reminders,
                focus,
                gamificationChannel,
                importantChannel,
                weeklyTips,
                promotionChannel
              )
            )
        }
    }

    /**
     * Low importance keeps the ongoing timer from making sound or showing as a heads-up
     * notification. The id must match the one showTimerNotification passes to its builder.
     */
    fun createTimerNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationManager = NotificationManagerCompat.from(context)
        val timerChannel = NotificationChannel(
          "channel_timer",
          "Focus timer",
          NotificationManagerCompat.IMPORTANCE_LOW
        )
        timerChannel.description = "Focus timer"
        notificationManager.createNotificationChannel(timerChannel)
    }

    /**
     * Registers the channel getAudioNotification posts to; the id string must match that builder's
     * channel id.
     */
    fun createAudioNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationManager = NotificationManagerCompat.from(context)
        val timerChannel = NotificationChannel(
          "channel_audio",
          "Audio",
          NotificationManagerCompat.IMPORTANCE_HIGH
        )
        timerChannel.description = "Audio"
        notificationManager.createNotificationChannel(timerChannel)
    }

    /**
     * Posts a reminder under its alarmNotificationId, so posting the same id again replaces the
     * earlier reminder instead of adding a second one.
     */
    fun showReminderNotification(context: Context, alarmNotification: AlarmNotification) {

        val ticks = alarmNotification.description.getTicksFromString()
        // When the description contains ticks, each becomes one inbox line, using its string node
        // text or, if that is null, its extra edit text. The first tick's text also serves as the
        // summary; for example, three ticks give three lines, with the first repeated as the
        // summary. Without ticks the full description is shown in expanded form.
        val style = when {
            ticks.isNotEmpty() -> {
                val bigStyle = NotificationCompat
                        .InboxStyle()
                ticks.forEach { type ->
                    bigStyle.addLine(type.stringNode?.str ?: type.extraEditText)
                }

                bigStyle.setBigContentTitle(alarmNotification.name)
                bigStyle.setSummaryText(
                  ticks.first().stringNode?.str ?: ticks.first().extraEditText
                )
            }
            else -> NotificationCompat
                    .BigTextStyle()
                    .bigText(alarmNotification.description)
        }

        // Both intents target ReminderNotificationReceiver with the same task id extra and differ
        // only by action. Actions count in intent matching, so the two PendingIntents below stay
        // separate although they share a request code.
        val doneIntent = Intent()
        val postponeIntent = Intent()

        doneIntent.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

            action = ReminderNotificationReceiver.ACTION_POSTPONE_DONE
            setClass(context, ReminderNotificationReceiver::class.java)
            putExtra(
              ReminderNotificationReceiver.EXTRA_TASK_ID,
              alarmNotification.alarmNotificationId
            )
        }

        postponeIntent.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

            action = ReminderNotificationReceiver.ACTION_POSTPONE_HOUR
            setClass(context, ReminderNotificationReceiver::class.java)
            putExtra(ReminderNotificationReceiver.EXTRA_TASK_ID, alarmNotification.alarmNotificationId)
        }

        // From S on, FLAG_UPDATE_CURRENT rewrites the extras of an existing matching
        // PendingIntent, so a reposted reminder with the same id carries current data, and
        // FLAG_IMMUTABLE stops whoever sends it from altering the intent. Below S, FLAG_ONE_SHOT
        // lets the intent be sent only once.
        val postponeAction = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(
              context,
              alarmNotification.alarmNotificationId,
              postponeIntent,
              PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getBroadcast(
              context,
              alarmNotification.alarmNotificationId,
              postponeIntent,
              PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE
            )
        }

        val doneAction = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(
              context,
              alarmNotification.alarmNotificationId,
              doneIntent,
              PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getBroadcast(
              context,
              alarmNotification.alarmNotificationId,
              doneIntent,
              PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_MUTABLE
            )
        }

        // The builder is created with "01" and setChannelId(remindersId) then sets the channel;
        // the two values are equal. Priority and defaults take effect only below O; from O on the
        // reminders channel's importance and vibration decide. Tapping opens addTaskFragment with
        // the task id as a string argument.
        val notification =
            NotificationCompat.Builder(context, "01")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(alarmNotification.name)
                    .setContentText(alarmNotification.description.removeTicksFromString())
                    .setStyle(style)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                    .setContentIntent(pendingIntentTasks(context, alarmNotification.alarmNotificationId.toString()))
                    .setChannelId(remindersId)
                    .addAction(R.drawable.ic_snooze, context.getString(R.string.notification_snooze), postponeAction)
                    .addAction(R.drawable.ic_done_black, context.getString(R.string.notification_done), doneAction)
                    .setAutoCancel(true)

        with(NotificationManagerCompat.from(context)) {
            notify(alarmNotification.alarmNotificationId, notification.build())
        }
    }

    /**
     * Posts or updates the ongoing, silent timer notification. Calling it again with new text
     * replaces the notification in place, because NOTIFICATION_ID_TIMER stays the same. Being
     * ongoing, it cannot be swiped away, so it is removed only by hideTimerNotification or
     * replaced by showTimerDoneNotification.
     */
    fun showTimerNotification(context: Context, text: String) {
        val pendingIntent = pendingIntentFocus(context)
        val notification = NotificationCompat.Builder(context, "channel_timer")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setSilent(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(NOTIFICATION_ID_TIMER, notification)
    }

    /**
     * createChannel runs first so the focus channel exists even if nothing else registered it.
     * Posting under NOTIFICATION_ID_TIMER replaces the ongoing timer with this dismissible
     * message, which auto-cancels when tapped.
     */
    fun showTimerDoneNotification(context: Context) {
        createChannel(context)
        val pendingIntent = pendingIntentFocus(context)
        val notification = NotificationCompat
                .Builder(context, focusId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.notificaition_focus_timer_title))
                .setContentText(context.getString(R.string.notificaition_focus_timer_finished))
                .setStyle(
                  NotificationCompat.BigTextStyle()
                          .bigText(context.getString(R.string.notificaition_focus_timer_finished))
                )
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .build()
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(NOTIFICATION_ID_TIMER, notification)
    }

    /**
     * Builds the audio notification but does not post it; the caller decides what to do with it.
     * It is ongoing and silent while its channel has high importance, and tapping it opens
     * focusFragment.
     */
    fun getAudioNotification(context: Context): Notification {
        val pendingIntent = pendingIntentFocus(context)
        val notification = NotificationCompat.Builder(context, "channel_audio")
          .setSmallIcon(R.drawable.ic_notification)
          .setContentTitle(context.getString(R.string.app_name))
          .setContentText(context.getString(R.string.notificaition_focus_audio_body))
          .setSilent(true)
          .setOngoing(true)
          .setContentIntent(pendingIntent)
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .build()
        return notification
    }

    /**
     * Cancels whatever is posted under NOTIFICATION_ID_TIMER, whether the running timer or the
     * finished message.
     */
    fun hideTimerNotification(context: Context) {
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(NOTIFICATION_ID_TIMER)
    }

    /**
     * Uses alarmNotificationId as the notification id, the same id space as
     * showReminderNotification, so a weekly notification and a reminder with equal ids replace
     * each other. The description is shown as is, with no tick handling.
     */
    fun showSundayMondayNotification(context: Context, alarmNotification: AlarmNotification) {

        val notification =
            NotificationCompat.Builder(context, "05")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(alarmNotification.name)
                    .setContentText(alarmNotification.description)
                    .setStyle(
                      NotificationCompat
                              .BigTextStyle()
                              .bigText(alarmNotification.description)
                    )
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                    .setContentIntent(pendingIntentMain(context))
                    .setChannelId(weeklyId)
                    .setAutoCancel(true)
        with(NotificationManagerCompat.from(context)) {
            notify(alarmNotification.alarmNotificationId, notification.build())
        }
    }

    fun showAchievementNotification() {

    }

    fun showCollaboratorNotification() {

    }

    /**
     * Posts under the fixed NOTIFICATION_ID, so each new important message replaces the one before
     * it. The builder's "01" is replaced by setChannelId(importantId).
     */
    fun showImportantNotification(context: Context, title: String, description: String) {
        Intent(context, MainActivity::class.java)
                .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }

        val notification =
            NotificationCompat.Builder(context, "01")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(description)
                    .setStyle(
                      NotificationCompat
                              .BigTextStyle()
                              .bigText(description)
                    )
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setContentIntent(pendingIntentMain(context))
                    .setChannelId(importantId)
                    .setAutoCancel(true)
        with(NotificationManagerCompat.from(context)) {
            notify(NOTIFICATION_ID, notification.build())
        }
    }

    /**
     * A null title or body becomes an empty string. Id 0 is reused on every call, so a new
     * promotion replaces one still showing. The explicit sound and vibration take effect only
     * below O; from O on the promotion channel's settings decide them.
     */
    fun sendPromotionNotification(context: Context, title: String?, messageBody: String?) {
        val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(
          context,
          "06"
        )
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title ?: "")
                .setContentText(messageBody ?: "")
                .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody ?: ""))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setChannelId(promotionId)
                .setContentIntent(pendingIntentMain(context))
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationManager.notify(0, notificationBuilder.build())
    }

    /**
     * Builds a PendingIntent that opens focusFragment in nav_host; NavDeepLinkBuilder also builds
     * a back stack from the graph beneath that destination.
     */
    private fun pendingIntentFocus(context: Context): PendingIntent {
        return NavDeepLinkBuilder(context)
                .setGraph(R.navigation.nav_host)
                .setDestination(R.id.focusFragment)
                .createPendingIntent()
    }

    /**
     * The task id is passed as a string under the key "taskId", so the destination must read that
     * argument as a string.
     */
    private fun pendingIntentTasks(context: Context, taskId: String): PendingIntent {
        val bundle = Bundle()
        bundle.putString("taskId", taskId)
        return NavDeepLinkBuilder(context)
                .setGraph(R.navigation.nav_host)
                .setArguments(bundle)
                .setDestination(R.id.addTaskFragment)
                .createPendingIntent()
    }

    /**
     * Opens tasksFragment; the weekly, important and promotion notifications all use this.
     */
    private fun pendingIntentMain(context: Context): PendingIntent {
        return NavDeepLinkBuilder(context)
                .setGraph(R.navigation.nav_host)
                .setDestination(R.id.tasksFragment)
                .createPendingIntent()
    }
}
