/*
 * Wraps a result of type T with a Status and an optional message, and the companion factories fix
 * the status for each case. Success and loading carry no message, while each error-like factory
 * requires one and accepts null data, so a caller can keep earlier data alongside a failure.
 */
package com.meldevia.alldone.model

data class Resource<T>(
    val status: Status,
    val data: T?,
    val message: String?
) {
    companion object {
        fun <T> success(data: T): Resource<T> {
            return Resource(Status.SUCCESS, data, null)
        }

        fun <T> error(data: T?, message: String): Resource<T> {
            return Resource(Status.ERROR, data, message)
        }

        fun <T> noInternetError(data: T?, message: String): Resource<T> {
            return Resource(Status.NO_INTERNET, data, message)
        }

        fun <T> userExists(data: T?, message: String): Resource<T> {
            return Resource(Status.USER_EXISTS, data, message)
        }

        fun <T> notVerifiedError(data: T?, message: String): Resource<T> {
            return Resource(Status.NOT_VERIFIED, data, message)
        }

        fun <T> loading(data: T?): Resource<T> {
            return Resource(Status.LOADING, data, null)
        }
    }
}
