package com.meldevia.alldone.ui.task.views.magictip

import android.view.ViewGroup

/**
 * What a tap on a shown tip does with it.
 */
interface MagicTipClickDelegate {
    fun onClick(magicTipView: MagicTipView, decorView: ViewGroup)
}
