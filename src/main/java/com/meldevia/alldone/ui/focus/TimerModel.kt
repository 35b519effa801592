package com.meldevia.alldone.ui.focus

import android.os.SystemClock
import java.util.Locale

/**
 * The one focus timer shared by the timer view and [com.meldevia.alldone.service.FocusTimerWorker]:
 * the remaining time is worked out from the clock, so it keeps counting while the screen is away.
 */
object TimerModel {

    private var remaining = 0L
    private var startedAt = 0L

    var isRunning = false
        private set

    fun setTime(millis: Long) {
        remaining = millis
    }

    fun start(millis: Long) {
        remaining = millis
        resume()
    }

    fun resume() {
        startedAt = SystemClock.elapsedRealtime()
        isRunning = true
    }

    fun pause() {
        remaining = getRemainingMilliseconds()
        isRunning = false
    }

    fun stop() {
        remaining = 0
        isRunning = false
    }

    fun getRemainingMilliseconds(): Long =
        if (isRunning) (remaining - (SystemClock.elapsedRealtime() - startedAt)).coerceAtLeast(0)
        else remaining

    /**
     * The remaining time as mm:ss, the text of the timer notification.
     */
    override fun toString(): String {
        val seconds = getRemainingMilliseconds() / 1000
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60)
    }
}
