package com.meldevia.alldone.util.ratingdialog

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RatingBar
import androidx.annotation.StyleRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.meldevia.alldone.R
import com.meldevia.alldone.util.ratingdialog.preferences.RatingThreshold
import java.util.concurrent.TimeUnit

/**
 * Asks for a rating once the app has been launched often enough over enough days. Every
 * showIfMeetsConditions call counts as a launch. "Later" starts the count again with the
 * show-again limits; rating, sending feedback or "Never" stop the prompt for good.
 */
class AppRating private constructor(private val builder: Builder) {

    private val activity get() = builder.activity
    private val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun showIfMeetsConditions(): Boolean {
        val now = System.currentTimeMillis()
        val launches = prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1
        val since = prefs.getLong(KEY_SINCE, now)
        prefs.edit { putInt(KEY_LAUNCH_TIMES, launches); putLong(KEY_SINCE, since) }
        if (prefs.getBoolean(KEY_DONE, false)) return false

        val shownBefore = prefs.getBoolean(KEY_SHOWN_BEFORE, false)
        val minLaunches = if (shownBefore) builder.minimumLaunchTimesToShowAgain else builder.minimumLaunchTimes
        val minDays = if (shownBefore) builder.minimumDaysToShowAgain else builder.minimumDays
        if (launches < minLaunches || now - since < TimeUnit.DAYS.toMillis(minDays.toLong())) return false

        // From here on "later" is the answer until the user gives another.
        prefs.edit { putBoolean(KEY_SHOWN_BEFORE, true); putInt(KEY_LAUNCH_TIMES, 0); putLong(KEY_SINCE, now) }
        showRatingDialog()
        return true
    }

    private fun showRatingDialog() {
        val ratingBar = RatingBar(activity).apply {
            numStars = 5
            stepSize = if (builder.showOnlyFullStars) 1f else 0.5f
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        MaterialAlertDialogBuilder(activity, builder.customTheme)
            .setIcon(builder.iconDrawable)
            .setTitle(R.string.rating_dialog_title)
            .setMessage(R.string.rating_dialog_message)
            .setView(FrameLayout(activity).apply { addView(ratingBar); setPadding(48, 16, 48, 0) })
            .setCancelable(builder.cancelable)
            .setPositiveButton(R.string.rating_dialog_rate) { _, _ -> onRated(ratingBar.rating) }
            .setNeutralButton(R.string.rating_dialog_later, null)
            .setNegativeButton(R.string.rating_dialog_never) { _, _ -> setDone() }
            .show()
    }

    private fun onRated(rating: Float) {
        // No stars chosen counts as "later".
        if (rating <= 0f) return
        setDone()
        if (rating >= builder.ratingThreshold.stars) {
            builder.rateNowListener?.invoke()
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
            } catch (e: ActivityNotFoundException) {
                prefs.edit { putBoolean(KEY_DONE, false) }
            }
        } else if (builder.useCustomFeedback) {
            showFeedbackDialog()
        }
    }

    private fun showFeedbackDialog() {
        val feedbackText = EditText(activity).apply { setHint(R.string.rating_dialog_feedback_hint) }
        MaterialAlertDialogBuilder(activity, builder.customTheme)
            .setTitle(R.string.rating_dialog_feedback_title)
            .setView(feedbackText)
            .setCancelable(builder.cancelable)
            .setPositiveButton(R.string.rating_dialog_feedback_send) { _, _ ->
                feedbackText.text?.toString()?.takeIf { it.isNotBlank() }?.let { builder.feedbackListener?.invoke(it) }
            }
            .setNegativeButton(R.string.rating_dialog_later, null)
            .show()
    }

    private fun setDone() = prefs.edit { putBoolean(KEY_DONE, true) }

    class Builder(internal val activity: AppCompatActivity) {
        internal var minimumLaunchTimes = 5
        internal var minimumDays = 7
        internal var minimumLaunchTimesToShowAgain = 5
        internal var minimumDaysToShowAgain = 14
        internal var ratingThreshold = RatingThreshold.FOUR
        internal var cancelable = true
        internal var showOnlyFullStars = false
        internal var iconDrawable: Drawable? = null
        @StyleRes internal var customTheme = 0
        internal var useCustomFeedback = false
        internal var feedbackListener: ((String) -> Unit)? = null
        internal var rateNowListener: (() -> Unit)? = null

        fun setMinimumLaunchTimes(times: Int) = apply { minimumLaunchTimes = times }
        fun setMinimumDays(days: Int) = apply { minimumDays = days }
        fun setMinimumLaunchTimesToShowAgain(times: Int) = apply { minimumLaunchTimesToShowAgain = times }
        fun setMinimumDaysToShowAgain(days: Int) = apply { minimumDaysToShowAgain = days }
        fun setRatingThreshold(threshold: RatingThreshold) = apply { ratingThreshold = threshold }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setShowOnlyFullStars(onlyFull: Boolean) = apply { showOnlyFullStars = onlyFull }
        fun setIconDrawable(drawable: Drawable?) = apply { iconDrawable = drawable }
        fun setCustomTheme(@StyleRes theme: Int) = apply { customTheme = theme }
        fun setUseCustomFeedback(useCustom: Boolean) = apply { useCustomFeedback = useCustom }
        fun setCustomFeedbackButtonClickListener(listener: (String) -> Unit) = apply { feedbackListener = listener }
        fun setAdditionalRateNowButtonClickListener(listener: () -> Unit) = apply { rateNowListener = listener }

        /** Counts this launch and shows the dialog if the rules allow; true if it was shown. */
        fun showIfMeetsConditions(): Boolean = AppRating(this).showIfMeetsConditions()
    }

    private companion object {
        const val PREFS_NAME = "app_rating"
        const val KEY_LAUNCH_TIMES = "launch_times"
        const val KEY_SINCE = "since"
        const val KEY_SHOWN_BEFORE = "shown_before"
        const val KEY_DONE = "done"
    }
}
