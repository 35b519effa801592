/*
 * Scroll view that, once given an AppBarLayout, hides or restores the bar through its top margin
 * as the user drags. A move past the touch slop upward shifts the bar by the drag distance and
 * takes the gesture. A move downward resets the margin to zero. isAppBarExpanded makes each change
 * fire once per direction, and with no app bar set it acts as a plain ScrollView.
 */
package com.meldevia.alldone.ui.calendar.weekView

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ScrollView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.appbar.AppBarLayout

import kotlin.math.abs

class PScrollView : ScrollView {
    private var mInitialY = 0f
    private var mInitialMotionY = 0f
    private var isAppBarExpanded = true
    private var mTouchSlop = 0
    private var appBarLayout: AppBarLayout? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    private fun init(context: Context) {
        mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
        isNestedScrollingEnabled = true
    }

    fun setAppBarLayout(appBarLayout: AppBarLayout) {
        this.appBarLayout = appBarLayout
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (appBarLayout == null) return super.onInterceptTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Raw touch position at touch-down, used later to offset the app bar margin.
                mInitialY = ev.rawY
                mInitialMotionY = ev.y
                return super.onInterceptTouchEvent(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                // Measured in view coordinates from the touch-down point, so a negative value
                // means the finger moved up.
                val dy = ev.y - mInitialMotionY
                // Scrolling up past the touch slop collapses the app bar, scrolling down restores it
                if (abs(dy) > mTouchSlop && dy < 0 && isAppBarExpanded) {
                    isAppBarExpanded = false
                    // The cast requires the app bar to sit in a CoordinatorLayout; under any other
                    // parent it throws ClassCastException.
                    val toolbarLayoutParams = appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams
                    // The margin follows the raw screen drag: touch-down at rawY 800 and a move to
                    // 760 give topMargin -40, which slides the bar up.
                    toolbarLayoutParams.topMargin = (ev.rawY - mInitialY).toInt()
                    appBarLayout?.layoutParams = toolbarLayoutParams
                    // Returning true intercepts the rest of the gesture, so the child views
                    // receive ACTION_CANCEL.
                    return true
                } else if (abs(dy) > mTouchSlop && dy > 0 && !isAppBarExpanded) {
                    isAppBarExpanded = true
                    val toolbarLayoutParams = appBarLayout?.layoutParams as CoordinatorLayout.LayoutParams
                    toolbarLayoutParams.topMargin = 0
                    appBarLayout?.layoutParams = toolbarLayoutParams
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> return super.onInterceptTouchEvent(ev)
        }
        return super.onInterceptTouchEvent(ev)
    }
}
