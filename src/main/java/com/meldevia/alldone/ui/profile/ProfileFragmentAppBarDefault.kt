/*
 * A no-argument function object whose invocation always returns false.
 */
package com.meldevia.alldone.ui.profile

class ProfileFragmentAppBarDefault : () -> Boolean {
    override fun invoke(): Boolean = false
}
