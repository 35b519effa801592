/*
 * Builds a FocusViewModel from the fragment's userPreferences, so that property must be ready when
 * this is invoked.
 */
package com.meldevia.alldone.ui.focus

internal class FocusFragmentViewModelFactory(
    private val fragment: FocusFragment
) : () -> FocusViewModel {
    override fun invoke(): FocusViewModel {
        return FocusViewModel(fragment.userPreferences)
    }
}
