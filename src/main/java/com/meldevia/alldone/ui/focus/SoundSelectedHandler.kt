/*
 * Maps a chosen sound name to the toolbar sound icon and to playback, on the fragment's lifecycle
 * scope; audio starts only while the focus timer runs, and "none" always stops it.
 */
package com.meldevia.alldone.ui.focus

import android.view.MenuItem

import com.meldevia.alldone.R

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

/**
 * Handles the selected sound: updates the sound menu icon and starts or stops playback.
 */
internal class SoundSelectedHandler(private val fragment: FocusFragment) : (String) -> Unit{
    override fun invoke(selectedSound: String) {
        fragment.lifecycleScope.launch {
            val soundMenuItem: MenuItem = fragment.toolbar.menu.findItem(R.id.menu_sound)
            if (selectedSound != "none"  ) {
                soundMenuItem.setIcon(R.drawable.ic_volume_on)
                // Picking a sound while the timer is stopped only changes the icon and starts
                // nothing.
                if (fragment.progressCircular.timerModel.isRunning) {
                    fragment.audioStart()
                }
            } else {
                soundMenuItem.setIcon(R.drawable.ic_volume_off)
                fragment.audioStop()
            }
            // Asks the toolbar to rebuild its menu after the icon change.
            fragment.toolbar.invalidateMenu()
        }
    }
}
