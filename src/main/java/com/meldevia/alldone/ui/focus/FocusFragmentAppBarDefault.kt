/*
 * Supplies a lambda that always returns false as the default app-bar value.
 */
package com.meldevia.alldone.ui.focus

internal val focusAppBarDefault: () -> Boolean = { false }
