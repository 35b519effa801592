/*
 * Success envelope whose only content is a data string that may be null.
 */
package com.meldevia.alldone.model

data class SimpleSuccessResponse(
    val data: String?
)
