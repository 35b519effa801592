/*
 * Handles a tip click by starting the tip's exit animation and giving it a callback that detaches
 * the tip from the decor view.
 */
package com.meldevia.alldone.ui.task.views.magictip.onclickdelegate

import android.view.ViewGroup
import com.meldevia.alldone.ui.task.views.magictip.MagicTipClickDelegate
import com.meldevia.alldone.ui.task.views.magictip.MagicTipView

class AnimatedClickDelegate : MagicTipClickDelegate {
    override fun onClick(magicTipView: MagicTipView, decorView: ViewGroup) {
        magicTipView.startExitAnimation {
            decorView.removeView(magicTipView)
        }
    }
}
