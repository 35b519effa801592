/*
 * Dims the whole view except a circular hole, so one spot stays visible. The hole is centered in
 * the middle of the view after each size change. setCenter moves the hole and setRadius resizes
 * it, and both trigger a redraw. onDraw builds an inverse-filled circle path, clips to it, and
 * fills the clipped area with semi-transparent black.
 */
package com.meldevia.alldone.ui.helpers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.meldevia.alldone.extensions.getPx

class DarkOverlayView @JvmOverloads constructor(context: Context,attributeSet: AttributeSet? = null) : View(context,attributeSet){

    private var centerX = 0f
    private var centerY = 0f
    /**
     * This paint is transparent, so the circle drawn with it leaves no visible mark.
     */
    private val transparentPaint by lazy{
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.TRANSPARENT
            strokeWidth = 1f
        }
    }

    /**
     * This paint is also transparent. The visible dimming comes only from drawColor after
     * clipping.
     */
    private val semiBlackPaint by lazy{
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.TRANSPARENT
            strokeWidth = 10f
        }
    }

    /**
     * This starting radius applies until setRadius is called.
     */
    private var radius = getPx(153).toFloat()

    fun setCenter(x: Float, y: Float){
        centerX = x
        centerY = y
        invalidate()
    }

    fun setRadius(r: Float){
        radius = r
        invalidate()
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // A size change resets the center to the middle, replacing any earlier setCenter value.
        centerX = width/2f
        centerY = height/2f
    }

    private val clipPath = Path()

    // Darkens everything outside the circle around the center
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        clipPath.reset()
        clipPath.addCircle(centerX, centerY, radius, Path.Direction.CW)
        // Inverse fill makes the path cover everything outside the circle, so the clip protects
        // the hole from the fill below.
        clipPath.fillType = Path.FillType.INVERSE_EVEN_ODD
        canvas.drawCircle(centerX, centerY, radius, transparentPaint)
        canvas.drawPath(clipPath, semiBlackPaint)
        canvas.clipPath(clipPath)
        // Alpha A6 black fills only the clipped region outside the circle.
        canvas.drawColor(Color.parseColor("#A6000000"))
    }


}
