/*
 * Creates a new UserPreferencesRepository for the fragment's host activity on each call;
 * requireActivity throws unless the fragment is attached, so invoke it only while attached.
 */
package com.meldevia.alldone.ui.focus

import com.meldevia.alldone.preferences.UserPreferencesRepository

internal class FocusFragmentUserPreferencesFactory(
    private val fragment: FocusFragment
) : () -> UserPreferencesRepository {
    override fun invoke(): UserPreferencesRepository {
        return UserPreferencesRepository(fragment.requireActivity())
    }
}
