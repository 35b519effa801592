package com.meldevia.alldone.ui.focus

/**
 * Starts the selected sound while the timer is running, unless "none" was chosen.
 */
internal class SoundSelectedRestarter(private val fragment: FocusFragment) : (String) -> Unit{
    override fun invoke(selectedSound: String) {
        // Unlike the handler, this never stops audio or touches the menu icon.
        if (fragment.progressCircular.timerModel.isRunning) {
            if (selectedSound != "none"){
                fragment.audioStart()
            }
        }
    }
}
