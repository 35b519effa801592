// Stand-in for firebase-perf's OkHttp wrapper (not served by any registry here): runs the call, measures nothing.
package com.google.firebase.perf.network

import okhttp3.Call
import okhttp3.Response

object FirebasePerfOkHttpClient {

    @JvmStatic
    fun execute(call: Call): Response = call.execute()
}
