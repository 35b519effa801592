package com.meldevia.alldone.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.backend.BackendServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test (its name matches none of the test patterns, so only
 * `mvn -B -o test -Dtest=StartRun` runs it): opens the app as a person does, App and then
 * MainActivity up to resumed, with the backend replacement from stubs/ running, lets the main looper
 * run until the work the app queued has run, prints the current destination, the texts on screen
 * and the app's work, and saves a PNG of the window (-Dalldone.screenshot=FILE, default
 * target/start.png). -Dalldone.user=EMAIL opens it signed in with a verified account of that
 * address, which lives in this run only.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartRun {

    @Test
    fun open() {
        BackendServer.start()
        System.getProperty("alldone.user")?.let { email ->
            FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "start-run")
            FirebaseAuth.getInstance().currentUser!!.run { sendEmailVerification(); reload() }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val allWork = WorkQuery.fromStates(*WorkInfo.State.values())
        val workManager = WorkManager.getInstance(activity)
        val deadline = System.currentTimeMillis() + 30_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (workManager.getWorkInfos(allWork).get().any { !it.state.isFinished } && System.currentTimeMillis() < deadline)

        val destination = Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination
        println("Destination: " + destination?.let { activity.resources.getResourceEntryName(it.id) })
        texts(activity.window.decorView).forEach { println("Text: $it") }
        workManager.getWorkInfos(allWork).get().forEach { println("Work: ${it.tags.sorted().joinToString()} ${it.state}") }
        println("Screenshot: " + screenshot(activity))
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun screenshot(activity: Activity): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("alldone.screenshot", "target/start.png")).absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
