/*
 * Adapts circular-timer callbacks to FocusFragment, passing each tick's remaining time as whole
 * seconds.
 */
package com.meldevia.alldone.ui.focus

class FocusTimerListener(private val fragment: FocusFragment) : CircularTimerListener {
    /**
     * Integer division truncates, so 90999 ms shows as 90 seconds.
     */
    override fun updateDataOnTick(remainingTimeInMs: Long) = fragment.convertSecondsToMmSs(remainingTimeInMs / 1000)
    override fun onTimerFinished() = fragment.timerFinished()
}
