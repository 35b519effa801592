/*
 * Suspending job that passes true to BusManager.updateBottomBar when invoked.
 */
package com.meldevia.alldone.ui.focus

import com.meldevia.alldone.service.BusManager

internal class PremiumBottomBarShowJob {
    suspend operator fun invoke() {
        BusManager.updateBottomBar(true)
    }
}
