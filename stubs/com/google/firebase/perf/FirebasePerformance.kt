// Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf), which no registry here serves:
// the collection switch is kept, nothing is measured or sent.
package com.google.firebase.perf

class FirebasePerformance private constructor() {

    @Volatile
    var isPerformanceCollectionEnabled: Boolean = true

    companion object {
        private val instance = FirebasePerformance()

        @JvmStatic
        fun getInstance(): FirebasePerformance = instance
    }
}
