package com.meldevia.alldone.ui.calendar

/** Fallback for the app bar configuration that never handles navigate-up. */
object AlwaysFalse : () -> Boolean {
    /**
     * Returning false reports navigate-up as not handled by this fallback.
     */
    override fun invoke(): Boolean = false
}
