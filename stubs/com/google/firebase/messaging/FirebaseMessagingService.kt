// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging, not served by any
// registry here): a Service whose subclass hears messages and token changes. No push service reaches this
// machine, so nothing delivers them unless code calls onMessageReceived itself.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) = Unit

    open fun onNewToken(token: String) = Unit

    override fun onBind(intent: Intent?): IBinder? = null
}
