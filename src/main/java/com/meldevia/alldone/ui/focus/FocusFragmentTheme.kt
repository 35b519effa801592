/*
 * Prepares the focus screen: it updates the bottom bar selection, picks an accent color from the
 * theme preferences and applies it on the main thread. It also reloads tasks on every resume and
 * requests notification permission when it is needed. Both launched jobs run on the caller's
 * scope, so they stop when that scope is cancelled.
 */
package com.meldevia.alldone.ui.focus

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

import com.meldevia.alldone.R
import com.meldevia.alldone.service.BusManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

internal suspend fun FocusFragment.setupTheme(scope: CoroutineScope) {
    BusManager.updateBottomBarSelection(2)

    val yellowMode = userPreferences.getIsYellowMode().firstOrNull() == true
    // An empty flow gives false here as well, just as the == true check above does.
    val greenMode = userPreferences.getIsGreenMode().firstOrNull() ?: false
    // Yellow is checked first, so it wins when both flags are set; if neither is set, the light
    // primary color is used.
    val color = if (yellowMode) {
        ContextCompat.getColor(requireActivity(), R.color.colorPrimaryYellow)
    } else if (greenMode) {
        ContextCompat.getColor(requireActivity(), R.color.colorPrimaryGreen)
    } else {
        ContextCompat.getColor(requireActivity(), R.color.colorPrimaryLight)
    }

    // Button tints are view changes, so they run on Dispatchers.Main whatever dispatcher the
    // caller is using.
    scope.launch(Dispatchers.Main) {
        applyPremiumTint(color)
    }

    // Launched so it runs until the view lifecycle is destroyed, reloading tasks on every resume
    scope.launch {
        viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            reloadAllTasksFromView()
        }
    }

    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
    // never request it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED
    ) {
        launchNotificationsPermission()
    }
}
