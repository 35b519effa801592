/*
 * Process-wide mutable flags and last item id shared through a singleton.
 */
package com.meldevia.alldone.util

object LastOpenedItemHelper {

    var annoyingPopupOpened: Boolean = false
    
    var lastItemId: Int? = null

    var isFocusAlreadyDone: Boolean = false
    
}
