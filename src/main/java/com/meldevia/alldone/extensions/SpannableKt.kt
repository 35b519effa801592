/*
 * Character-styling helpers for SpannableString. Each one applies a single span through the
 * private span function. The exclusive-exclusive flags mean that text inserted at either edge of
 * the range later is not styled. The plain-function forms take the string as their first argument.
 */
package com.meldevia.alldone.extensions

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import androidx.annotation.ColorInt

// Each helper marks [start, end) of the string in place and returns the same string, so calls
// can be chained. Both the extension and the plain-function form are called.

private fun SpannableString.span(what: Any, start: Int, end: Int): SpannableString =
    apply { setSpan(what, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

/**
 * The range is half-open. For example, on "Hello world", setColor(c, 0, 5) colors only "Hello".
 */
fun SpannableString.setColor(@ColorInt color: Int, start: Int, end: Int) = span(ForegroundColorSpan(color), start, end)
fun SpannableString.setStrike(start: Int, end: Int) = span(StrikethroughSpan(), start, end)
fun SpannableString.setStyleBold(start: Int, end: Int) = span(StyleSpan(Typeface.BOLD), start, end)
fun SpannableString.setStyleNormal(start: Int, end: Int) = span(StyleSpan(Typeface.NORMAL), start, end)
fun SpannableString.setUnderline(start: Int, end: Int) = span(UnderlineSpan(), start, end)

/**
 * The extension compiles to a static setColor(SpannableString, int, int, int). The plain form has
 * the same JVM signature, so without a distinct JvmName the two would clash.
 */
@JvmName("setColorOf")
fun setColor(string: SpannableString, @ColorInt color: Int, start: Int, end: Int) = string.setColor(color, start, end)
@JvmName("setStrikeOf")
fun setStrike(string: SpannableString, start: Int, end: Int) = string.setStrike(start, end)
@JvmName("setStyleBoldOf")
fun setStyleBold(string: SpannableString, start: Int, end: Int) = string.setStyleBold(start, end)
@JvmName("setUnderlineOf")
fun setUnderline(string: SpannableString, start: Int, end: Int) = string.setUnderline(start, end)
