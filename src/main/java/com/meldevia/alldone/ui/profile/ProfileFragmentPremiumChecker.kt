/*
 * Checks, through the fragment's premium repository, whether the premium product is owned; if not,
 * it navigates to the premium dialog, otherwise it shows a short toast.
 */
package com.meldevia.alldone.ui.profile

import android.widget.Toast

import androidx.navigation.fragment.findNavController

import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.safeNavigate

suspend fun checkPremium(fragment: ProfileFragment) {
    val model = fragment.premiumRepository
    if (!model.isOwnedProduct()) {
        fragment.findNavController().safeNavigate(ProfileFragmentDirections.actionProfileFragmentToPremiumDialog())
    } else {
        Toast.makeText(fragment.requireActivity(), R.string.premium_text, Toast.LENGTH_SHORT).show()
    }
}
