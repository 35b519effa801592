/*
 * Reloads the fragment's badge data only when shouldUpdate is true.
 */
package com.meldevia.alldone.ui.profile

suspend fun updateBadges(fragment: ProfileFragment, shouldUpdate: Boolean) {
    if (shouldUpdate) {
        fragment.setBadgesData()
    }
}
