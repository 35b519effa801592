package com.meldevia.alldone.ui.task.views.expandable

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A frame that shows or hides its content; it starts as the layout's visibility says.
 */
class ExpandingLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    @ExpandState
    private var state = if (visibility == VISIBLE) EXPANDED else COLLAPSED

    val isExpanded: Boolean get() = state == EXPANDED

    /**
     * Shows nothing in between: [animate] is accepted but the change is immediate.
     */
    fun collapse(animate: Boolean = true) = setExpanded(false)

    fun toggle(animate: Boolean = true) = setExpanded(!isExpanded)

    private fun setExpanded(expanded: Boolean) {
        state = if (expanded) EXPANDED else COLLAPSED
        visibility = if (expanded) VISIBLE else GONE
    }
}
