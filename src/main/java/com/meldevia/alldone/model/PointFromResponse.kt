/*
 * Same fields as Point, but the date stays in a PlannduDateWrapper.
 */
package com.meldevia.alldone.model

data class PointFromResponse(val id: Int,
                             val points: Int,
                             val type: String,
                             val date: PlannduDateWrapper)
