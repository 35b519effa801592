/*
 * Short names for MaterialAlertDialogBuilder setters. Each returns what the setter returns, so
 * calls can be chained. Each button overload wraps an optional no-argument lambda into the click
 * listener and ignores the dialog and which-button arguments.
 */
package com.meldevia.alldone.extensions

import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder

fun MaterialAlertDialogBuilder.title(title: CharSequence) = setTitle(title)
fun MaterialAlertDialogBuilder.title(@StringRes title: Int) = setTitle(title)
fun MaterialAlertDialogBuilder.message(message: CharSequence) = setMessage(message)
fun MaterialAlertDialogBuilder.message(@StringRes message: Int) = setMessage(message)

/** The dialog closes on a click; onClick runs first. */
fun MaterialAlertDialogBuilder.positiveButton(text: CharSequence, onClick: (() -> Unit)? = null) =
    setPositiveButton(text) { _, _ -> onClick?.invoke() }
/**
 * When onClick is null, a click only closes the dialog.
 */
fun MaterialAlertDialogBuilder.positiveButton(@StringRes text: Int, onClick: (() -> Unit)? = null) =
    setPositiveButton(text) { _, _ -> onClick?.invoke() }
fun MaterialAlertDialogBuilder.negativeButton(text: CharSequence, onClick: (() -> Unit)? = null) =
    setNegativeButton(text) { _, _ -> onClick?.invoke() }
fun MaterialAlertDialogBuilder.negativeButton(@StringRes text: Int, onClick: (() -> Unit)? = null) =
    setNegativeButton(text) { _, _ -> onClick?.invoke() }
