/*
 * Rescales points laid out on a 1080x1920 frame to a target size, in place. The scaling keeps the
 * aspect ratio and centers the result.
 */
package com.meldevia.alldone.ui.helpers

import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF

// Scales points from a 1080x1920 reference frame into the given size
private fun map(width: Float, height: Float, points: Array<Point>) {
    val src = RectF(0f,0f,1080f,1920f)
    val dest = RectF(0f,0f,width,height)
    points.forEachIndexed{ i, x ->
        points[i] = floatArrayOf(x.x.toFloat(),x.y.toFloat())
            .let { Matrix().mapRectF(it, src, dest) }
            .run{
                // toInt truncates the coordinates toward zero.
                Point(get(0).toInt(),get(1).toInt())}
    }
}
/**
 * The matrix is reset and then mapped with CENTER fit. Example: for 1080x1080 the scale is 0.5625
 * and x is offset by 236.25, so (0,0) becomes (236,0).
 */
private fun Matrix.mapRectF(point: FloatArray, src: RectF, dest: RectF) =
    point.also { reset();setRectToRect(src,dest,Matrix.ScaleToFit.CENTER);mapPoints(it) }
