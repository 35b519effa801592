package com.meldevia.alldone.start

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.navigation.Navigation
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.ktx.dynamicLink
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.meldevia.alldone.InviteShortLinkBuilder
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.backend.BackendServer
import com.meldevia.alldone.closeApp
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @After
    fun close() = closeApp()

    @Test
    fun signedOutStartLandsOnTheWelcomeScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(R.id.mainFragment, Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.main_sign_in_button).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottom_app_bar).visibility)
    }

    @Test
    fun openedInviteLinkStartsMainActivityWhichCreditsTheInviter() {
        val server = BackendServer.start()
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("host@example.org", "secret12")
        val host = auth.currentUser!!.uid
        val link = Firebase.dynamicLinks.dynamicLink(InviteShortLinkBuilder(auth.currentUser!!)).uri
        // the invited friend, signed in on this device, opens the link from a browser or a message
        auth.createUserWithEmailAndPassword("friend@example.org", "secret12")
        NetworkManager.token = auth.currentUser!!.getIdToken(false).result.token!!
        val intent = Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE)

        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)
        assertEquals(MainActivity::class.java.name, resolved?.activityInfo?.name)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        waitFor("the inviter has no invite points on the backend") {
            synchronized(server) { server.points[host].orEmpty().any { it.type == "invite" && it.points == 34 } }
        }
    }
}
