package com.meldevia.alldone.extensions

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController

/**
 * Navigates only when the current destination knows the action, so a second tap that arrives
 * after the first one has already left the screen is ignored instead of throwing.
 */
fun NavController.safeNavigate(direction: NavDirections) {
    currentDestination?.getAction(direction.actionId)?.run { navigate(direction) }
}

/**
 * The fragment's NavController while the graph still shows currentDestinationId, else null.
 */
fun Fragment.findNavControllerSafely(@IdRes currentDestinationId: Int): NavController? =
    findNavController().takeIf { it.currentDestination?.id == currentDestinationId }
