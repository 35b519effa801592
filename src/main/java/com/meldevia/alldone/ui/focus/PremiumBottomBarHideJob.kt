/*
 * Suspending job that passes false to BusManager.updateBottomBar when invoked.
 */
package com.meldevia.alldone.ui.focus

import com.meldevia.alldone.service.BusManager

internal class PremiumBottomBarHideJob {
    suspend operator fun invoke() {
        BusManager.updateBottomBar(false)
    }
}
