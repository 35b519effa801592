package com.meldevia.alldone.billing

import android.os.Handler
import android.os.Looper

/**
 * The function creates an `Handler` that is associated with the
 * main application's Looper.
 * @return - an instance of the Handler.
 */
fun findUiHandler(): Handler {
    val looper = Looper.getMainLooper()
    // Each call builds a new Handler; its posts run on the main thread.
    return Handler(looper)
}
