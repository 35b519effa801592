// Stand-in for Google Analytics for Firebase (com.google.firebase:firebase-analytics), which no registry here
// serves: events are written to the log (Timber) and sent nowhere.
package com.google.firebase.analytics

import android.os.Bundle
import timber.log.Timber

class FirebaseAnalytics internal constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Timber.d("analytics event %s %s", name, params)
    }

    object Event {
        const val SCREEN_VIEW = "screen_view"
    }

    object Param {
        const val SCREEN_NAME = "screen_name"
        const val SCREEN_CLASS = "screen_class"
    }
}
