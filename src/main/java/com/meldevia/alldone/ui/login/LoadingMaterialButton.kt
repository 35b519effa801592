/*
 * A button that shows a spinning circular progress drawable in place of its label while work runs.
 * startLoading saves and clears the label, turns off clicking and focus, and installs the lazily
 * built drawable as the foreground. stopLoading restores the label and input and removes the
 * drawable, and detaching from the window while loading calls stopLoading.
 */
package com.meldevia.alldone.ui.login

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.meldevia.alldone.R

class LoadingMaterialButton: AppCompatButton {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    private var txtHolder = ""
    var isYellow = false
    var isGreen = false

    /**
     * Uses its parameters, not the isGreen and isYellow fields, so those fields only affect the
     * spinner color.
     */
    fun setBackground(isGreen: Boolean, isYellow: Boolean) {
        when {
            isGreen -> setBackgroundResource(R.drawable.bg_button_login_green)
            isYellow -> setBackgroundResource(R.drawable.bg_button_login_yellow)
            else -> setBackgroundResource(R.drawable.bg_button_login)
        }
    }

    /**
     * Built on the first startLoading, so isGreen and isYellow must be set before then; later
     * changes don't recolor it. Green wins when both are true.
     */
    private val progressDrawable: CircularProgressDrawable by lazy {
        CircularProgressDrawable(context).apply {
            setStyle(CircularProgressDrawable.DEFAULT)
            if (isGreen) {
                setColorSchemeColors(ContextCompat.getColor(context, R.color.colorPrimaryGreenDark))
            } else if (isYellow) {
                setColorSchemeColors(ContextCompat.getColor(context, R.color.colorPrimaryYellowDark))
            } else {
                setColorSchemeColors(ContextCompat.getColor(context, R.color.colorPrimary))
            }
        }
    }

    /**
     * Redraws the button whenever the drawable animates; only invalidation is forwarded.
     */
    private val callback = object : Drawable.Callback {
        override fun unscheduleDrawable(who: Drawable, what: Runnable) {}
        override fun invalidateDrawable(who: Drawable) { invalidate() }
        override fun scheduleDrawable(who: Drawable, what: Runnable, time: Long) { }
    }

    fun startLoading() {
        text?.let {
            // An empty label is not saved, so a second startLoading without a stop keeps the first
            // label.
            if(it.isNotEmpty()) txtHolder = it.toString()
        }
        text = ""
        enableButton(false)
        progressDrawable.apply {
            callback = this@LoadingMaterialButton.callback
            foreground = this
            start()
        }
    }

    fun stopLoading() {
        text = txtHolder
        enableButton(true)
        if(progressDrawable.isRunning) progressDrawable.stop()
        // Clearing the foreground is what onDetachedFromWindow checks to tell whether loading is
        // on.
        foreground = null
    }

    private fun enableButton(enabled: Boolean) {
        isClickable = enabled
        isFocusable = enabled
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (foreground is CircularProgressDrawable) stopLoading()
    }
}
