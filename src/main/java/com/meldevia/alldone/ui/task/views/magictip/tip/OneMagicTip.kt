/*
 * Wraps another tip so that show either dismisses a tip already attached to the decor view or,
 * when none is attached, shows the wrapped tip.
 */
package com.meldevia.alldone.ui.task.views.magictip.tip

import android.graphics.Point
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import com.meldevia.alldone.ui.task.views.magictip.MagicTip
import com.meldevia.alldone.ui.task.views.magictip.MagicTipView

class OneMagicTip(
    activity: FragmentActivity, anchorView: Point, private val magicTip: MagicTip
) : MagicTip(activity, anchorView) {

    override fun show() {
        // A tip already on screen is dismissed instead of showing another one
        if (decorView.children.any { it is MagicTipView }) {
            val magicTipView = decorView.children.firstOrNull { it is MagicTipView } as? MagicTipView
            // Only the first tip found is dismissed, through its own delegate.
            magicTipView?.clickDelegate?.onClick(magicTipView, decorView)
        } else {
            // This wrapper's super.show is never called, so only the wrapped tip is displayed.
            magicTip.show()
        }
    }
}
