package com.meldevia.alldone.ui.task.views.magictip

import android.graphics.Point
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity

/**
 * A tip pointing at an anchor point on screen, shown over the activity's window.
 */
open class MagicTip(activity: FragmentActivity, anchorView: Point) {

    val decorView: ViewGroup = activity.window.decorView as ViewGroup
    val magicTipView: MagicTipView = MagicTipView(activity, anchorView)

    open fun show() {
        decorView.addView(
            magicTipView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }
}
