/*
 * Same as the hide job: invoking it passes false to BusManager.updateBottomBar.
 */
package com.meldevia.alldone.ui.focus

import com.meldevia.alldone.service.BusManager

internal class PremiumBottomBarHideSecondJob {
    suspend operator fun invoke() {
        BusManager.updateBottomBar(false)
    }
}
