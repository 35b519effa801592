/*
 * Supplies a function object that returns false whenever it is invoked.
 */
package com.meldevia.alldone.ui.task

private object AppBarConfigurationDefault : () -> Boolean {
    override fun invoke(): Boolean = false
}
