/*
 * Handles a tip click by detaching the tip from the decor view at once, with no exit animation.
 */
package com.meldevia.alldone.ui.task.views.magictip.onclickdelegate

import android.view.ViewGroup
import com.meldevia.alldone.ui.task.views.magictip.MagicTipClickDelegate
import com.meldevia.alldone.ui.task.views.magictip.MagicTipView

class ImmediatlyRemoveViewClickDelegate : MagicTipClickDelegate {
    override fun onClick(magicTipView: MagicTipView, decorView: ViewGroup) {
        decorView.removeView(magicTipView)
    }
}
