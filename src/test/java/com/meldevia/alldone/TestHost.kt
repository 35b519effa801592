package com.meldevia.alldone

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.backend.BackendServer
import com.meldevia.alldone.preferences.dataStore
import com.meldevia.alldone.util.LastOpenedItemHelper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/*
 * How the tests wait for the app under Robolectric. The test thread is the app's main thread, and
 * the main looper runs only while the test idles it: the screens launch their preference edits on
 * it, and DataStore runs an edit's block in its caller's context, so any write or read queued behind
 * such an edit waits for the main looper. A test therefore never blocks that thread on the app's
 * work; it runs that work off the main thread and idles the looper until a condition holds or a
 * deadline passes.
 */

/** Longest a test waits for the app's background work: ample on a loaded machine; a wait that runs out fails. */
val DEADLINE: Duration = Duration.ofSeconds(30)

/** Runs what is due on the main looper, once the virtual clock is [advance] on. */
fun idleMain(advance: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(advance)

/**
 * Idles the main looper (each round [step] of virtual time on) and sleeps briefly until [value]
 * answers non-null, and answers it; fails with [message] once [deadline] has passed.
 */
fun <T : Any> waitForValue(message: String, deadline: Duration = DEADLINE, step: Duration = Duration.ZERO, value: () -> T?): T {
    val end = System.nanoTime() + deadline.toNanos()
    while (true) {
        idleMain(step)
        value()?.let { return it }
        if (System.nanoTime() > end) throw AssertionError("$message (not within ${deadline.seconds} s)")
        Thread.sleep(10)
    }
}

/** Idles the main looper until [condition] holds; fails with [message] once [deadline] has passed. */
fun waitFor(message: String, deadline: Duration = DEADLINE, step: Duration = Duration.ZERO, condition: () -> Boolean) {
    waitForValue(message, deadline, step) { condition().takeIf { it } }
}

/**
 * Runs suspend [work] (DataStore, Room, the backend, WorkManager's futures) on an IO thread while the
 * test thread idles the main looper, and answers its result or throws its failure. [work] must not
 * touch views or wait itself: only the test thread idles the looper.
 */
fun <T> offMain(deadline: Duration = DEADLINE, work: suspend CoroutineScope.() -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async(block = work)
    try {
        waitFor("work off the main thread did not finish", deadline) { job.isCompleted }
    } catch (timedOut: AssertionError) {
        job.cancel()
        throw timedOut
    }
    return runBlocking { job.await() } // completed: answers at once
}

private val opened = mutableListOf<ActivityController<MainActivity>>()

/** MainActivity as a person opens it (App, then the activity resumed); [closeApp] ends it after the test. */
fun openApp(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }

/**
 * Ends the activities the test opened, whose screens would otherwise go on running in the next test
 * (against its database), once what they have posted has run; waits for the work the app queued;
 * then lets the preference edits left on the main looper finish. Robolectric clears that looper
 * between tests, and an edit dropped with it would hold every later one of the process's one store.
 * The next test starts as a new process would: without the last opened task the closing sheet
 * keeps in memory.
 */
fun closeApp() {
    idleMain()
    opened.forEach { it.close() }
    opened.clear()
    LastOpenedItemHelper.lastItemId = null
    endWork()
    finishPendingWrites()
}

/**
 * Waits until the work the app queued has ended: a worker left running reaches into the next
 * test's app (GetAllTasksWorker taking FirebaseAuth's lock while the next App was being made held
 * both threads for good).
 */
private fun endWork() {
    if (!WorkManager.isInitialized()) return
    val work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
    val unfinished = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)
    waitFor("the app's queued work did not end") { offMain { work.getWorkInfos(unfinished).get() }.isEmpty() }
}

/**
 * An edit queued here ends once those before it have run; rounds go on until one in which the main
 * looper ran nothing, so that nothing queued another edit behind it.
 */
private fun finishPendingWrites() {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.nanoTime() + DEADLINE.toNanos()
    do {
        var quiet = true
        val edit = CoroutineScope(Dispatchers.IO).async { RuntimeEnvironment.getApplication().dataStore.edit { } }
        while (!edit.isCompleted || !looper.isIdle) {
            if (System.nanoTime() > end) throw AssertionError("pending preference edits did not finish (not within ${DEADLINE.seconds} s)")
            if (!looper.isIdle) {
                quiet = false
                looper.idle()
            }
            Thread.sleep(5)
        }
        runBlocking { edit.await() } // completed: answers at once, or throws its failure
    } while (!quiet)
}

/** Starts the backend replacement and signs a new, verified account ([name] and a number) in; answers the server. */
fun signInNewUser(name: String): BackendServer {
    val server = BackendServer.start()
    FirebaseAuth.getInstance().run {
        createUserWithEmailAndPassword("$name${System.nanoTime()}@example.org", "secret12")
        currentUser!!.run { sendEmailVerification(); reload() }
    }
    return server
}

/** The device is online: its active network reaches the internet (the backend replacement). */
fun goOnline() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}
