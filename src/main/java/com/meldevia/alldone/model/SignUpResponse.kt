/*
 * Envelope whose data field carries the created sign-up details.
 */
package com.meldevia.alldone.model

data class SignUpResponse(
    val data: SignUpDetails
)
