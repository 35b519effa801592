/*
 * A FrameLayout that clips its children to a rectangle with four separate corner radii, in pixels.
 * The radii are read from the RoundedView styleable attributes when the view is built and can be
 * changed later through setters that trigger a redraw. Clipping happens in dispatchDraw, so it
 * affects the children, not the view's own background.
 */
package com.meldevia.alldone.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.meldevia.alldone.R

class RoundedView : FrameLayout {

  private var topLeftCornerRadius: Float = 0f
  private var topRightCornerRadius: Float = 0f
  private var bottomLeftCornerRadius: Float = 0f
  private var bottomRightCornerRadius: Float = 0f

  constructor(context: Context) : super(context) {
    init(context, null, 0)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init(context, attrs, 0)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    init(context, attrs, defStyleAttr)
  }

  /**
   * All three constructors run this. Any radius attribute left unset defaults to 0, which gives a
   * square corner.
   */
  private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
    val typedArray = context.obtainStyledAttributes(
        attrs, R.styleable.RoundedView, 0, 0
    )

    topLeftCornerRadius = typedArray.getDimension(R.styleable.RoundedView_top_left_corner_radius, 0f)
    topRightCornerRadius = typedArray.getDimension(R.styleable.RoundedView_top_right_corner_radius, 0f)
    bottomLeftCornerRadius = typedArray.getDimension(R.styleable.RoundedView_bottom_left_corner_radius, 0f)
    bottomRightCornerRadius = typedArray.getDimension(R.styleable.RoundedView_bottom_right_corner_radius, 0f)

    typedArray.recycle()
    // Software rendering makes the canvas path clip apply to this view.
    setLayerType(View.LAYER_TYPE_SOFTWARE, null)
  }

  override fun dispatchDraw(canvas: Canvas) {
    // The save count is restored after drawing, so the clip does not carry over to later drawing
    // on this canvas.
    val save = canvas.save()
    val path = Path()

    // Each corner is given as an x,y pair, clockwise from top-left, which is the order
    // addRoundRect expects.
    val radiusArray = floatArrayOf(topLeftCornerRadius, topLeftCornerRadius, topRightCornerRadius,
        topRightCornerRadius, bottomRightCornerRadius, bottomRightCornerRadius, bottomLeftCornerRadius,
        bottomLeftCornerRadius)

    path.addRoundRect(
        RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat()), radiusArray,
        Path.Direction.CW)
    canvas.clipPath(path, Region.Op.INTERSECT)
    canvas.clipPath(path)
    super.dispatchDraw(canvas)
    canvas.restoreToCount(save)
  }

  /**
   * Each setter invalidates the view so that the next dispatchDraw uses the new radius.
   */
  fun setTopLeftCornerRadius(topLeftCornerRadius: Float) {
    this.topLeftCornerRadius = topLeftCornerRadius
    invalidate()
  }

  fun setTopRightCornerRadius(topRightCornerRadius: Float) {
    this.topRightCornerRadius = topRightCornerRadius
    invalidate()
  }

  fun setBottomLeftCornerRadius(bottomLeftCornerRadius: Float) {
    this.bottomLeftCornerRadius = bottomLeftCornerRadius
    invalidate()
  }

  fun setBottomRightCornerRadius(bottomRightCornerRadius: Float) {
    this.bottomRightCornerRadius = bottomRightCornerRadius
    invalidate()
  }
}
