/*
 * Holds the point entries carried under data in a points response.
 */
package com.meldevia.alldone.model

data class PointsResponse(val data: List<PointFromResponse>)
