/*
 * Shows a tip, then dismisses it automatically after delay milliseconds, which is one second
 * unless given.
 */
package com.meldevia.alldone.ui.task.views.magictip.tip

import android.graphics.Point
import android.os.Handler
import androidx.fragment.app.FragmentActivity
import com.meldevia.alldone.ui.task.views.magictip.MagicTip

class AutoCloseMagicTip(activity: FragmentActivity, anchorView: Point, private val delay: Long = 1000L) :
    MagicTip(activity, anchorView) {

    override fun show() {
        super.show()
        Handler().postDelayed({
            // Reuses the view's own click delegate, so auto-close removes the tip the same way a
            // tap would.
            magicTipView.clickDelegate.onClick(magicTipView, decorView)
        }, delay)
    }
}
