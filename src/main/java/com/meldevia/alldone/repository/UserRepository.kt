/*
 * Wraps user profile and sign-up calls to AllDoneApi in cold flows of Resource values. Each method
 * returns a callbackFlow that, once collected, makes one suspending API call. It sends a success
 * Resource when a result comes back, or an error Resource with a fixed message if the call throws.
 * It then stays open in awaitClose until the collector cancels.
 */
package com.meldevia.alldone.repository

import com.meldevia.alldone.model.Resource
import com.meldevia.alldone.model.SignUpResponse
import com.meldevia.alldone.model.SimpleSuccessResponse
import com.meldevia.alldone.model.UserData
import com.meldevia.alldone.remote.AllDoneApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import timber.log.Timber

/**
 * With a null api every call yields a null response, so the flow emits nothing and only waits.
 */
class UserRepository(private val api: AllDoneApi?) {
    suspend fun getProfile(email: String): Flow<Resource<UserData>> {
        return callbackFlow {
            try {
                val response = api?.getUserProfile(email)
                // The check is on the nested data rather than the response itself, so a response
                // without data also emits nothing.
                if(response?.data != null)
                    trySend(Resource.success(response.data))
            } catch (e: Exception) {
                trySend(Resource.error(null, "getProfile Failed"))
            }
            // Without awaitClose the callbackFlow block would end and fail; here the flow suspends
            // until cancellation, then closes the channel.
            awaitClose { close() }
        }
    }

    suspend fun completeSignUp(
        email: String,
        password: String,
        name: String,
        userId: String
    ): Flow<Resource<SignUpResponse>> {
        return callbackFlow {
            try {
                val response = api?.completeSignup(email, password, name, userId)
                if(response != null)
                    trySend(Resource.success(response))
            } catch (e: Exception) {
                trySend(Resource.error(null, "completeSignUp Failed"))
            }
            awaitClose { close() }
        }
    }

    suspend fun updateProfileEmail(
        userId: String,
        email: String?
    ): Flow<Resource<SimpleSuccessResponse>> {
        return callbackFlow {
            try {
                // The email update passes null for the name; updateProfileName mirrors this with
                // the email null.
                val response = api?.updateUserProfile(
                    userId,
                    email,
                    null
                )
                if(response != null)
                    trySend(Resource.success(response))
            } catch (e: Exception) {
                // Only the two update methods log the exception message before sending the error.
                Timber.e("ERRORR updateProfileEmail ${e.message}")
                trySend(Resource.error(null, "updateProfileEmail Failed"))
            }
            awaitClose { close() }
        }
    }

    suspend fun updateProfileName(
        userId: String,
        name: String?
    ): Flow<Resource<SimpleSuccessResponse>> {
        return callbackFlow {
            try {
                val response = api?.updateUserProfile(
                    userId,
                    null,
                    name
                )
                if(response != null)
                    trySend(Resource.success(response))
            } catch (e: Exception) {
                Timber.e("ERRORR updateProfileName ${e.message}")
                trySend(Resource.error(null, "updateProfileName Failed"))
            }
            awaitClose { close() }
        }
    }
}
