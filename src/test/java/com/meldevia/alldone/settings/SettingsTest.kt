package com.meldevia.alldone.settings

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.work.impl.WorkManagerImpl
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val auth get() = FirebaseAuth.getInstance()
    private val preferences by lazy { UserPreferencesRepository(RuntimeEnvironment.getApplication()) }

    /** MainActivity signed in; a screen not in the build yet is hosted by an empty fragment. */
    private val controller by lazy {
        auth.createUserWithEmailAndPassword("grace@example.org", "compiler1")
        auth.currentUser!!.sendEmailVerification()
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        controller.get().supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment = try {
                super.instantiate(classLoader, className)
            } catch (e: Fragment.InstantiationException) {
                Fragment()
            }
        }
        controller.setup()
    }

    private val activity get() = controller.get()

    /** The device is online: the active network reaches the internet. */
    @Before
    fun online() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun endProcess() {
        WorkManagerImpl.setDelegate(null)
        MakePurchaseViewModel.isPurchased = false
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    private fun navController() = Navigation.findNavController(activity, R.id.nav_host_fragment)

    private fun destination() = navController().currentDestination?.id

    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition() || System.currentTimeMillis() > deadline) return
            Thread.sleep(20)
        }
    }

    /** Signed in, to the settings, whose rows are listed. */
    private fun openSettings(): RecyclerView {
        idleUntil { destination() != null }
        navController().navigate(R.id.settingsFragment)
        idleUntil { activity.findViewById<RecyclerView>(R.id.settings_recyclerview)?.adapter?.itemCount == 15 }
        return activity.findViewById(R.id.settings_recyclerview)
    }

    /** The row's view, scrolled into sight. */
    private fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** A tap, a moment after the last one (the rows ignore taps that follow each other quickly). */
    private fun tap(view: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun logOutAsksFirstThenSignsOutToTheWelcomeScreen() {
        val list = openSettings()
        tap(row(list, 14).findViewById(R.id.settings_button))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { destination() == R.id.mainFragment }

        assertEquals(R.id.mainFragment, destination())
        assertNull(auth.currentUser)
    }

    @Test
    fun yellowAndGreenThemesStayLockedUntilPremiumIsBought() {
        var list = openSettings()
        tap(row(list, 5).findViewById(R.id.settings_switch3))
        assertEquals(R.id.premiumDialog, destination())
        assertFalse(runBlocking { preferences.isGreenMode.first() })

        navController().popBackStack()
        MakePurchaseViewModel.isPurchased = true
        navController().popBackStack()
        list = openSettings()
        assertEquals(View.GONE, row(list, 5).findViewById<View>(R.id.color_lock).visibility)
        tap(row(list, 5).findViewById(R.id.settings_switch3))
        idleUntil { runBlocking { preferences.isGreenMode.first() } }
        assertTrue(runBlocking { preferences.isGreenMode.first() })
    }

    @Test
    fun darkModeSwitchStoresAndAppliesNightMode() {
        val list = openSettings()
        row(list, 4).findViewById<SwitchMaterial>(R.id.settings_switch).isChecked = true
        idleUntil { runBlocking { preferences.isDarkMode.first() } == AppCompatDelegate.MODE_NIGHT_YES }

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, runBlocking { preferences.isDarkMode.first() })
        idleUntil { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES }
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun dateAndTimeRowSetsTheTwelveHourClock() {
        val list = openSettings()
        tap(row(list, 6).findViewById(R.id.settings_button))
        assertEquals(R.id.datetimeSettingsFragment, destination())
        activity.findViewById<SwitchMaterial>(R.id.datetime_am_pm_switch).performClick()
        idleUntil { runBlocking { preferences.isAmPm().first() } }

        assertTrue(runBlocking { preferences.isAmPm().first() })
    }
}
