package com.meldevia.alldone.login

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.navigation.Navigation
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.backend.BackendServer
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /**
     * MainActivity as a person opens it. A screen whose class is not in the build yet (the task list) is hosted by
     * an empty fragment, so that navigation to it still completes.
     */
    private val activity by lazy {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        controller.get().supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment = try {
                super.instantiate(classLoader, className)
            } catch (e: Fragment.InstantiationException) {
                Fragment()
            }
        }
        controller.setup().get()
    }

    /** The device is online: the active network reaches the internet. */
    @Before
    fun online() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private fun destination() = Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id

    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition() || System.currentTimeMillis() > deadline) return
            Thread.sleep(20)
        }
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    @Test
    fun newUserSignsUpFromTheWelcomeScreen() {
        val server = BackendServer.start()
        idleUntil { destination() == R.id.mainFragment }
        click(R.id.main_sign_up_text)
        assertEquals(R.id.signUpFragment, destination())
        type(R.id.sign_up_full_name_edit_text, "Ada Lovelace")
        type(R.id.sign_up_email_edit_text, "ada@example.org")
        type(R.id.sign_up_password_edit_text, "engines12")
        click(R.id.sign_up_btn)
        idleUntil { destination() == R.id.tasksFragment }
        assertEquals(R.id.tasksFragment, destination())
        val user = FirebaseAuth.getInstance().currentUser!!
        assertEquals("Ada Lovelace", server.users[user.uid]?.displayName)
    }
}
