/*
 * Reads product ownership and the AM/PM time preference into the fragment's isPurchased and isAmPm
 * fields.
 */
package com.meldevia.alldone.ui.focus

import com.meldevia.alldone.ui.premium.MakePurchaseViewModel

import kotlinx.coroutines.flow.firstOrNull

internal suspend fun FocusFragment.loadPremiumState(premiumRepository: MakePurchaseViewModel) {
    isPurchased = premiumRepository.isOwnedProduct()
    // If the preference flow completes without emitting, firstOrNull gives null, so isAmPm falls
    // back to false.
    isAmPm = userPreferences.isAmPm().firstOrNull() ?: false
}
