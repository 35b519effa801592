package com.meldevia.alldone.ui.focus

/**
 * Callback for the XP gained per task. It takes two values and ignores both.
 */
internal val addXpPerTask: (Int, Int) -> Unit = { _, _ -> }
