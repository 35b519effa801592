/*
 * Collects user data resources for the profile screen: only a successful result updates the
 * profile, while every other status is just logged.
 */
package com.meldevia.alldone.ui.profile

import com.meldevia.alldone.model.Resource
import com.meldevia.alldone.model.Status
import com.meldevia.alldone.model.UserData

import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

class ProfileFragmentUserDataCollector(private val fragment: ProfileFragment) : FlowCollector<Resource<UserData>> {
    override suspend fun emit(value: Resource<UserData>) {
        when (value.status) {
            Status.SUCCESS -> fragment.updateProfile(value)
            Status.NO_INTERNET -> Timber.e("No internet in profile")
            Status.ERROR -> Timber.e("Error in profile")
            Status.NOT_VERIFIED -> Timber.e("Not verified profile")
            // Loading is logged at info level, unlike the other non-success statuses, which are
            // logged as errors.
            Status.LOADING -> Timber.i("Loading profile")
            else -> Timber.e("Wrong Status")
        }
    }
}
