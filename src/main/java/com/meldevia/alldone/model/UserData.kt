/*
 * Carries user profile fields and counters; completed, invited and focused have no defaults, so
 * callers must always pass them.
 */
package com.meldevia.alldone.model

data class UserData(
    val userId:String = "",
    val email: String = "",
    val displayName: String = "",
    val profileUrl: String? = null,
    val exp: Int = 0,
    val badge: String? = null,
    val completed: Int,
    val invited: Int,
    val focused: Int,
)
