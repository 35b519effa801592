/*
 * Mutable holder for an account id, defaulting to 0, and three optional names.
 */
package com.meldevia.alldone.ui.calendar

data class CalAccount(
    var id: Long = 0,
    var displayName: String? = null,
    var accountName: String? = null,
    var ownerName: String? = null
)
