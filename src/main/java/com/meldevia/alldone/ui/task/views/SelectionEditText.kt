/*
 * An edit text that turns web URLs in its content into clickable links when created, and again on
 * every selection change so that links typed later are found too. All three constructors run the
 * same init.
 */
package com.meldevia.alldone.ui.task.views

import android.content.Context
import android.graphics.Typeface
import android.text.util.Linkify
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

class SelectionEditText : AppCompatEditText {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context, attrs, defStyle
    ) {
        init()
    }

    private fun init() {
        setLinksClickable(true)
        autoLinkMask = 1
        movementMethod = LinkArrowKeyMovementMethod()
        Linkify.addLinks(this, Linkify.WEB_URLS)
        this.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL)
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // Re-scans the whole text each time the cursor or selection moves.
        Linkify.addLinks(this, Linkify.WEB_URLS)

    }
}
