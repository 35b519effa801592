/*
 * Declares an empty ViewModel with no state or behaviour.
 */
package com.meldevia.alldone.ui.profile

import androidx.lifecycle.ViewModel

class ProfileViewModel: ViewModel()
