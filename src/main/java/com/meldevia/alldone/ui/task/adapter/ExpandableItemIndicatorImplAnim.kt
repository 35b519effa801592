/*
 * Implements ExpandableItemIndicator.Impl by inflating an image view into the indicator and
 * choosing its arrow drawable from the expanded state. The colour set is yellow, green or default,
 * and yellow wins when both flags are true. With animate, an expand or collapse icon is shown and
 * started as an Animatable; otherwise a static up or down arrow is set. onInit must run first,
 * since before it every image call is skipped.
 */
package com.meldevia.alldone.ui.task.adapter

import android.content.Context
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatImageView
import com.meldevia.alldone.R

class ExpandableItemIndicatorImplAnim : ExpandableItemIndicator.Impl() {

    /**
     * Null until onInit; every later use goes through ?. so earlier calls do nothing.
     */
    private var mImageView: AppCompatImageView? = null

    override fun onInit(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        indicator: ExpandableItemIndicator?
    ) {

        // attachToRoot true adds the layout to indicator and returns the indicator, so
        // findViewById searches inside it.
        val view = LayoutInflater.from(context).inflate(
            R.layout.widget_expandable_item_indicator,
            indicator, true
        )

        mImageView = view.findViewById(R.id.image_view)
    }

    override fun setExpandedState(
        isExpanded: Boolean,
        animate: Boolean,
        isYellow: Boolean,
        isGreen: Boolean
    ) {

        if (animate) {
            var inRes = if (isYellow) {
                R.drawable.ic_expand_more_yellow
            } else if (isGreen) {
                R.drawable.ic_expand_more_green
            } else {
                R.drawable.ic_expand_more
            }
            var outRes = if (isYellow) {
                R.drawable.ic_expand_less_yellow
            } else if (isGreen) {
                R.drawable.ic_expand_less_green
            } else {
                R.drawable.ic_expand_less
            }

            // Swap the res
            if (!isExpanded) {
                // When collapsed, the "less" icon is shown, e.g. isGreen with isExpanded false
                // gives ic_expand_less_green.
                val temp = inRes
                inRes = outRes
                outRes = temp
            }
            mImageView?.setImageResource(inRes)
            // The cast expects the drawable to implement Animatable; a null view or drawable
            // leaves this null and start is skipped.
            val animatable = mImageView?.drawable as Animatable?
            animatable?.start()
        } else {
            var openRes = if (isYellow) {
                R.drawable.ic_arrow_up_yellow
            } else if (isGreen) {
                R.drawable.ic_arrow_up_green 
            } else {
                R.drawable.ic_arrow_up
            }
            var closeRes = if (isYellow) {
                R.drawable.ic_arrow_down_yellow
            } else if(isGreen) {
                R.drawable.ic_arrow_down_green
            } else {
                R.drawable.ic_arrow_down
            }
            // Expanded shows the up arrow and collapsed the down arrow, e.g. no colour flags and
            // collapsed gives ic_arrow_down.
            if (!isExpanded) {
                val temp = openRes
                openRes = closeRes
                closeRes = temp
            }
            mImageView?.setImageResource(openRes)
        }
    }
}
