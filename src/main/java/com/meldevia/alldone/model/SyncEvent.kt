/*
 * Event record whose description and location default to null when omitted.
 */
package com.meldevia.alldone.model

import java.util.Date

data class SyncEvent(
    val id: Long,
    val title: String,
    val description: String? = null,
    val organizer: String,
    val date: Date,
    val location: String? = null
)
