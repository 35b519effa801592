package com.meldevia.alldone.ui.task.adapter

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The arrow beside a group title; its look for each state comes from the Impl it holds.
 */
class ExpandableItemIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    abstract class Impl {
        abstract fun onInit(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, indicator: ExpandableItemIndicator?)
        abstract fun setExpandedState(isExpanded: Boolean, animate: Boolean, isYellow: Boolean, isGreen: Boolean)
    }

    private val mImpl: Impl = ExpandableItemIndicatorImplAnim()

    init {
        mImpl.onInit(context, attrs, defStyleAttr, this)
    }

    fun setExpandedState(isExpanded: Boolean, animate: Boolean, isYellow: Boolean, isGreen: Boolean) {
        mImpl.setExpandedState(isExpanded, animate, isYellow, isGreen)
    }
}
