/*
 * Builds navigation directions from the profile screen: each factory wraps one action id in an
 * ActionOnlyNavDirections, so no arguments travel with the navigation.
 */
package com.meldevia.alldone.ui.profile

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.meldevia.alldone.R

/**
 * The private constructor blocks instances, so callers use the companion factories.
 */
class ProfileFragmentDirections private constructor() {
    companion object {
        fun actionProfileFragmentToProfileChangeDialog(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_profileFragment_to_profileChangeDialog)
        }

        fun actionProfileFragmentToPremiumDialog(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_profileFragment_to_premiumDialog)
        }
    }
}
