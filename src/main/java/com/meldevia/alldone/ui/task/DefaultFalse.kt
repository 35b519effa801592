/*
 * A no-argument function object that always returns false.
 */
package com.meldevia.alldone.ui.task

object DefaultFalse : Function0<Boolean> {
    override fun invoke(): Boolean = false
}
