/*
 * Returns the TimerModel object itself on every call, so all callers share one instance.
 */
package com.meldevia.alldone.ui.focus

internal object FocusFragmentTimerModelFactory : () -> TimerModel {
    override fun invoke(): TimerModel {
        return TimerModel
    }
}
