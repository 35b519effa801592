/*
 * Holds one achievement's display data and its progress as a count out of a total, with the level
 * defaulting to 1 and a claimed flag that can change.
 */
package com.meldevia.alldone.model

data class Achievement(val id: Int,
                       val title: String,
                       val text: String,
                       val count:Int,
                       val total: Int,
                       val level: Int = 1,
                       var isClaimed: Boolean,
                       val image: Int)
