package com.meldevia.alldone.util

import android.content.Context
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.util.ratingdialog.AppRating
import com.meldevia.alldone.util.ratingdialog.preferences.RatingThreshold
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

// The plain Application: these rules need none of App's start-up.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppRatingTest {

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(R.style.AllDoneTheme) }.setup().get()
    private val prefs = activity.getSharedPreferences("app_rating", Context.MODE_PRIVATE)

    // As MainActivity asks for it.
    private fun launch() = AppRating.Builder(activity)
        .setMinimumLaunchTimes(5).setMinimumDays(7)
        .setMinimumLaunchTimesToShowAgain(5).setMinimumDaysToShowAgain(10)
        .setRatingThreshold(RatingThreshold.FOUR)
        .showIfMeetsConditions()

    private fun daysPass(days: Int) = prefs.edit()
        .putLong("since", prefs.getLong("since", 0) - TimeUnit.DAYS.toMillis(days.toLong())).apply()

    @Test
    fun showsAfterEnoughLaunchesAndDaysThenAgainAfterLater() {
        assertEquals(listOf(false, false, false, false, false), List(5) { launch() })
        daysPass(7)
        assertEquals(true, launch())
        ShadowDialog.getLatestDialog().dismiss() // "later"

        daysPass(10)
        assertEquals(listOf(false, false, false, false), List(4) { launch() })
        assertEquals(true, launch())
    }

    @Test
    fun neverStopsThePrompt() {
        repeat(5) { launch() }
        daysPass(7)
        assertEquals(true, launch())
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        daysPass(30)
        assertEquals(listOf(false, false, false, false, false, false), List(6) { launch() })
    }
}
