/*
 * Handles incoming FCM messages by logging the sender and any data payload. When a message has a
 * notification part, it makes sure the channel exists and posts the title and body through
 * NotificationHelper.
 */
package com.meldevia.alldone.service

import com.google.firebase.messaging.RemoteMessage
import timber.log.Timber

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.e("From: ${remoteMessage.from}")
        if (remoteMessage.data.isNotEmpty()) {
            Timber.e("Message data payload: " + remoteMessage.data)
        }
        // Notification payloads reach this method only while the app is in the foreground.
        remoteMessage.notification?.let {
            Timber.e("Message Title: ${it.title} Notification Body ${it.body}")
            NotificationHelper.createChannel(applicationContext)
            NotificationHelper.sendPromotionNotification(
                applicationContext,
                it.title,
                it.body
            )
        }
    }

    override fun onNewToken(token: String) {
        Timber.i("Refreshed FirebaseMessaging token")
    }
}
