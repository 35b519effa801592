package com.meldevia.alldone.ui.task.views.magictip

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.view.View
import androidx.core.content.ContextCompat
import com.meldevia.alldone.R
import com.meldevia.alldone.ui.task.views.magictip.onclickdelegate.AnimatedClickDelegate

/**
 * A full-screen overlay that marks the anchor point with a round spot; a tap anywhere hands the
 * tip to its click delegate.
 */
@SuppressLint("ViewConstructor")
class MagicTipView(context: Context, private val anchor: Point) : View(context) {

    var clickDelegate: MagicTipClickDelegate = AnimatedClickDelegate()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorPrimary)
    }
    private val radius = 24 * resources.displayMetrics.density

    init {
        setOnClickListener { (parent as? android.view.ViewGroup)?.let { clickDelegate.onClick(this, it) } }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawCircle(anchor.x.toFloat(), anchor.y.toFloat(), radius, paint)
    }

    fun startExitAnimation(onEnd: () -> Unit) {
        animate().alpha(0f).setDuration(200L).withEndAction(onEnd).start()
    }
}
