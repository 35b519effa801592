// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging, not served by any registry here):
// a push message, its sender, data and optional notification.
package com.google.firebase.messaging

class RemoteMessage(
    val from: String?,
    val data: Map<String, String>,
    val notification: Notification? = null,
) {
    class Notification(val title: String?, val body: String?)
}
