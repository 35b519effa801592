// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which no registry here serves:
// the user id and the recorded exceptions are written to the log (Timber); no report leaves the machine.
package com.google.firebase.crashlytics

import timber.log.Timber

class FirebaseCrashlytics internal constructor() {

    private var userId: String? = null

    fun setUserId(id: String) {
        userId = id
    }

    fun recordException(throwable: Throwable) {
        Timber.w(throwable, "crashlytics: non-fatal exception (user %s)", userId)
    }

    /** Nothing is kept to send. */
    fun sendUnsentReports() = Unit
}
