package com.meldevia.alldone.ui.focus

import com.meldevia.alldone.service.ExoPlayerService

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

import androidx.lifecycle.lifecycleScope

/**
 * Start or resume background sound using the [ExoPlayerService].
 *
 * The selected sound name is read from the user preferences and passed to the
 * media service. Nothing is started when no sound is stored.
 */
internal fun FocusFragment.audioStart() {
    lifecycleScope.launch{
        // Only the first stored value is read; an empty flow or a null value leaves playback
        // untouched.
        userPreferences.soundEnabled.firstOrNull()?.let {
            ExoPlayerService.startPlayer(requireActivity().applicationContext, it)
        }
    }
}
