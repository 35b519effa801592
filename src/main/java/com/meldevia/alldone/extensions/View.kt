/*
 * Adds Android view helpers: click throttling, placing an arrow after measured text, showing the
 * soft keyboard once the window has focus, one-shot layout callbacks, dp-to-pixel conversion and
 * color lookup. The click helpers replace the view's click listener, and the observer-based
 * helpers remove their listener after the first callback they act on.
 */
package com.meldevia.alldone.extensions

import android.content.Context.INPUT_METHOD_SERVICE
import android.content.res.Resources
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import java.util.WeakHashMap

fun View.clickDebounce(interval: Long = minimumInterval, action: () -> Unit) {
    // Each tap's time is stored whether or not it fires, so with 500 ms, taps at 0, 300 and 700 ms
    // fire only the first; the map is created per call, so each view keeps its own time.
    val lastClickMap = WeakHashMap<View, Long>()
    
    setOnClickListener {
        val lastClick = lastClickMap[this]
        val uptimeMillis = SystemClock.uptimeMillis()
        lastClickMap[this] = uptimeMillis
        if (lastClick == null || uptimeMillis - lastClick > interval)
            action()
    }
}

fun View.setClickListenerWithDelay(duration: Long, function: () -> Unit) {
    this.setOnClickListener {
        // Turning clickability off before running the function blocks repeat taps until the
        // main-thread handler turns it back on duration milliseconds later.
        this.isClickable = false
        function.invoke()
        Handler(Looper.getMainLooper()).postDelayed({ this.isClickable = true }, duration)

    }
}

fun AdapterView<*>.fixArrowLocation(text: String, arrow: ImageView, margin: Int = 8.px, size: Int = 20.px) {
    var rect = Rect()
    var paint =Paint()
    paint.measureText(text)
    // The text is measured at size pixels, so the width of its bounds becomes the arrow's
    // horizontal offset.
    paint.textSize = size.toFloat()
    paint.getTextBounds(text,0,text.length,rect)
    val width = rect.width()
    // Only locale tags starting with iw or he count as right-to-left; the arrow's layout params
    // must be FrameLayout.LayoutParams or the cast throws.
    val isRtl = resources.configuration.locales.get(0).toLanguageTag().startsWith("iw")
            || resources.configuration.locales.get(0).toLanguageTag().startsWith("he")
    val params = arrow.layoutParams as FrameLayout.LayoutParams
    if (!isRtl) {
        params.setMargins(width + margin, 0, 0, 0)
    } else {
        arrow.setPadding(0,0,width + margin - 2.px,0)
    }
    arrow.layoutParams = params
}
private fun showTheKeyboardNow(view: View) {
    if (view.isFocused) {
        view.post {
            val imm: InputMethodManager =
                view.context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}

fun View.focusAndShowKeyboard() {
    this.requestFocus()
    if (this.hasWindowFocus()) {
        showTheKeyboardNow(this)
    } else {
        /**
         * Wait until the window gets focus to ask the keyboard to be shown.
         */
        this.viewTreeObserver.addOnWindowFocusChangeListener(
            object : ViewTreeObserver.OnWindowFocusChangeListener {
                override fun onWindowFocusChanged(hasFocus: Boolean) {
                    if (hasFocus) {
                        showTheKeyboardNow(this@focusAndShowKeyboard)
                        this@focusAndShowKeyboard.viewTreeObserver.removeOnWindowFocusChangeListener(
                            this
                        )
                    }
                }
            })
    }
}

private const val minimumInterval = 500L

/** dp to pixels with the display density. */
val Int.px: Int
    /**
     * The result is truncated toward zero, so 3 dp at density 1.5 gives 4.5, returned as 4.
     */
    @JvmName("pxOf") get() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun getPx(dp: Int): Int = dp.px

/**
 * These JVM names keep this function and the px getter from clashing with the static getPx(int) of
 * the top-level function.
 */
@JvmName("getPxOf")
fun Int.getPx(): Int = px

/**
 * Runs action once, after the next layout pass, when the view has its size.
 */
fun View.onGlobalLayout(action: () -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            action()
        }
    })
}

fun TextView.setTextColorRes(@ColorRes colorRes: Int) = setTextColor(ContextCompat.getColor(context, colorRes))
