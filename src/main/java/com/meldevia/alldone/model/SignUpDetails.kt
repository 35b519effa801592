/*
 * Account fields returned by sign-up, including the stored password hash.
 */
package com.meldevia.alldone.model

data class SignUpDetails(
    val id: Int,
    val userId: String,
    val email: String,
    val displayName: String,
    val passwordHash: String,
)
