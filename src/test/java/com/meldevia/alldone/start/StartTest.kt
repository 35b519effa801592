package com.meldevia.alldone.start

import android.os.Looper
import android.view.View
import androidx.navigation.Navigation
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun signedOutStartLandsOnTheWelcomeScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(R.id.mainFragment, Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.main_sign_in_button).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottom_app_bar).visibility)
    }
}
