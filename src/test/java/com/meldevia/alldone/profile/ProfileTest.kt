package com.meldevia.alldone.profile

import android.os.Looper
import android.view.View
import androidx.navigation.Navigation
import androidx.work.impl.WorkManagerImpl
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.backend.BackendServer
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.UserRepository
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A signed-in, verified user on the backend replacement opens the profile from the bottom bar. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private lateinit var server: BackendServer
    private lateinit var uid: String
    private lateinit var email: String
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn(): Unit = runBlocking {
        server = BackendServer.start()
        MakePurchaseViewModel.isPurchased = false
        email = "ada${System.nanoTime()}@example.org"
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword(email, "secret12")
        auth.currentUser!!.sendEmailVerification()
        auth.currentUser!!.reload()
        uid = auth.currentUser!!.uid
        NetworkManager.setToken(auth.currentUser!!.getIdToken(false).result.token!!)
        UserRepository(NetworkManager.allDoneApi).completeSignUp(email, "secret12", "Ada", uid).first()
        Unit
    }

    @After
    fun stopWorkManager() {
        WorkManagerImpl.setDelegate(null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The task list, not in the build yet, is hosted by an empty fragment so that the start completes. */
    private fun openProfile(): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        controller.get().supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment = try {
                super.instantiate(classLoader, className)
            } catch (e: Fragment.InstantiationException) {
                Fragment()
            }
        }
        val activity = controller.setup().get()
        idle()
        activity.findViewById<BottomNavigationView>(R.id.bottom_app_bar).selectedItemId = R.id.bottom_profile
        idle()
        assertEquals(R.id.profileFragment,
            Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id)
        return activity
    }

    @Test
    fun upgradeOpensTheOfferForAnUnpaidUser() {
        val activity = openProfile()
        activity.findViewById<View>(R.id.upgrade_button).performClick()
        idle()
        assertEquals(R.id.premiumDialog,
            Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id)
    }
}
