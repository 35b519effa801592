/*
 * Extension helpers on Activity for starting a typed activity for a result, closing the soft
 * keyboard, hiding or showing system bars, reading night mode, vibrating and showing a bottom
 * sheet. Each bar helper branches on SDK level: from Android R it uses the insets controller, and
 * below R it edits the decor view's systemUiVisibility flags.
 */
package com.meldevia.alldone.extensions

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The intent targets A and is set up by block before it starts; the result comes back with
 * requestCode.
 */
inline fun <reified A : Activity> Activity.launchActivityForResult(requestCode: Int, options: Bundle? = null, block: Intent.() -> Unit = {}) =
    startActivityForResult(Intent(this, A::class.java).apply(block), requestCode, options)

fun Activity.hideSoftKeyboard() {
    // With no focused view there is no window token to pass, so nothing is hidden.
    currentFocus?.run { ContextCompat.getSystemService(this@hideSoftKeyboard, InputMethodManager::class.java)?.hideSoftInputFromWindow(windowToken, 0) }
}

fun Activity.hideStatusAndNavigationBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.decorView.windowInsetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
    else {
        // This assigns the whole flag set, so any flags set earlier on the decor view are
        // replaced.
        window.decorView.systemUiVisibility = (
            // Do not let system bars occlude the content of the app
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

                    // Hide the nav bar and status bar
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LOW_PROFILE
                    )
    }
}

private fun Activity.setLightMode() {

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
        // The mask names both light flags but the value holds only the status one, so the status
        // bars turn light and the navigation bars' light appearance is cleared.
        window.insetsController?.setSystemBarsAppearance(
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS or WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        )
    } else {
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
    }
}

private fun Activity.checkDarkMode(): Boolean {
    // Only UI_MODE_NIGHT_YES counts as dark; an undefined night mode also gives false.
    return when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        Configuration.UI_MODE_NIGHT_YES -> true
        Configuration.UI_MODE_NIGHT_NO -> false
        else -> false
    }
}

fun Activity.hideStatusBar() {
    // Below R the fullscreen flag is ORed in and other flags are kept, and showStatusBar clears
    // only that bit.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.decorView.windowInsetsController?.hide(WindowInsets.Type.statusBars())
    else window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
}

fun Activity.showStatusBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.decorView.windowInsetsController?.show(WindowInsets.Type.statusBars())
    else window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
}

/** A short buzz as feedback for a long press (needs the VIBRATE permission). */
fun Activity.vibrate() {
    // If no Vibrator service is found, the call does nothing; otherwise it buzzes for 50 ms at the
    // default strength.
    ContextCompat.getSystemService(this, Vibrator::class.java)
        ?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
}

/** Shows a new T over this activity, tagged with its class name. */
inline fun <reified T : BottomSheetDialogFragment> FragmentActivity.showBottomSheetDialog() {
    // T needs a no-argument constructor, or newInstance throws.
    T::class.java.getDeclaredConstructor().newInstance().show(supportFragmentManager, T::class.java.simpleName)
}
