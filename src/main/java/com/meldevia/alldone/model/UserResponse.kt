/*
 * Wraps a single required UserData in a data property, which has no default value.
 */
package com.meldevia.alldone.model

data class UserResponse(
    val data: UserData,
)
