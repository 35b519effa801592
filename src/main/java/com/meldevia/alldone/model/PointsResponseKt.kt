/*
 * Maps each entry in the response's data to a Point, converting its wrapped date and keeping the
 * list order.
 */
package com.meldevia.alldone.model

fun PointsResponse.getPointsFromResponse(): List<Point> {
    return this.data.map {
        Point(
            it.id,
            it.points,
            it.type,
            it.date.getDateFromWrapper()
        )
    }
}
