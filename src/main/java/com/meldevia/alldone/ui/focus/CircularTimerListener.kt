/*
 * Receives countdown ticks as remaining milliseconds, returning display text, plus a finish
 * signal.
 */
package com.meldevia.alldone.ui.focus

interface CircularTimerListener {
    fun updateDataOnTick(remainingTimeInMs: Long) : String
    fun onTimerFinished()
}
