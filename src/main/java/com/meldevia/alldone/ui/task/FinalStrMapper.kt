/*
 * Maps each string to itself as a CharSequence, so the text is unchanged.
 */
package com.meldevia.alldone.ui.task

private object FinalStrMapper : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = it
}
