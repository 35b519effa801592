/*
 * Runs the app's task and profile sync against an in-process BackendServer, with Robolectric,
 * WorkManager and the app's Room database. Each test first starts the server, prunes finished
 * work, signs up a fresh user and gives NetworkManager that user's ID token. SyncRepository
 * clients built from "uid:..." strings act as other devices or users: they seed the server
 * directly, while TaskRepository seeds Room. The app's real entry points are then triggered: the
 * activity, TasksViewModel.scheduleJob or MainViewModel.syncTasksFromServer. The test then polls
 * Room, the server's maps or WorkManager's states until they settle. Where work may still be
 * writing to the server's maps, the test reads them under synchronized(server).
 */
package com.meldevia.alldone.backend

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.closeApp
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.Status
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.offMain
import com.meldevia.alldone.openApp
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.SyncRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.repository.UserRepository
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import com.meldevia.alldone.ui.task.AddTaskFragment
import com.meldevia.alldone.ui.task.TasksViewModel
import com.meldevia.alldone.util.TranslationManager
import com.meldevia.alldone.waitFor
import java.io.File
import java.util.Date
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Sync with the backend replacement, through the WorkManager and the database that App starts. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {

    /**
     * A getter, so every use reads the current Robolectric application rather than one captured
     * when the test class is built.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer
    private lateinit var uid: String
    private lateinit var tasks: TaskRepository

    @Before
    fun setUp() {
        // A new server for each test, so the task, invite and point maps that the tests read start
        // from what that test put there.
        server = BackendServer.start()
        // App starts WorkManager once per process: what earlier tests here left finished is dropped.
        offMain { WorkManager.getInstance(context).pruneWork().result.get() }
        tasks = TaskRepository(DatabaseManager.provideTaskDao())
        val auth = FirebaseAuth.getInstance()
        // The nanoTime suffix keeps each test's email distinct, so sign-ups in one process never
        // meet an existing account.
        auth.createUserWithEmailAndPassword("ada${System.nanoTime()}@example.org", "secret12")
        uid = auth.currentUser!!.uid
        // The default client now sends this user's token; the calls below that use
        // NetworkManager.allDoneApi act as this uid.
        NetworkManager.setToken(auth.currentUser!!.getIdToken(false).result.token!!)
    }

    @After
    fun close() = closeApp()

    /**
     * The default lastUpdated is "now" and the default owner is the signed-in uid; the pull tests
     * override the date to make one copy older or newer. A null taskId is a task the server has
     * not yet given an id.
     */
    private fun task(title: String, taskId: Int? = null, updated: Date = Date(), owner: String = uid) = Task(
        taskId = taskId, userId = owner, title = title, task = "body of $title", startDate = null,
        lastUpdated = updated, groups = "personal", repeat = null, status = TaskStatus.TODO, priority = null,
        bgColor = null, latitude = null, longitude = null, distance = null, imageUrl = null, voiceUrl = null,
        duration = null, collaboratorId = null
    )

    /**
     * Each call builds a fresh view model over the same repository and preferences.
     */
    private fun mainViewModel() =
        MainViewModel(UserPreferencesRepository(context), tasks, TranslationManager.getTranslatedMap(context))

    /** Waits for the work enqueued so far and answers its final states. */
    private fun awaitWork(): List<WorkInfo.State> {
        // Every state is queried so finished work is counted as well as pending work.
        val all = WorkQuery.fromStates(*WorkInfo.State.values())
        val workManager = WorkManager.getInstance(context)
        // getWorkInfos(...).get() blocks, so it runs through offMain.
        fun states() = offMain { workManager.getWorkInfos(all).get() }.map { it.state }
        // An empty list counts as not done, so a call made before the work is enqueued keeps
        // waiting instead of passing at once.
        waitFor("the enqueued work did not finish") { states().let { it.isNotEmpty() && it.all { state -> state.isFinished } } }
        return states()
    }

    @Test
    fun theAppPullsAtStartAndPushesATaskAddedThroughTheFab() {
        FirebaseAuth.getInstance().currentUser!!.run { sendEmailVerification(); reload() }
        // isPurchased is a shared static that other tests set to true, so it is reset here.
        MakePurchaseViewModel.isPurchased = false
        val hourAgo = Date(System.currentTimeMillis() - 3_600_000)
        offMain {
            // The server stores this copy and answers with it; its generated taskId is reused for
            // the local row so both rows describe one task.
            val id = SyncRepository(NetworkManager.build("uid:$uid")).updateTask(task("As edited elsewhere")).first().data!!.taskId
            // The local copy is an hour older than the server's, so the start-up pull should
            // replace it.
            tasks.insertOrReplace(task("As first written", id, updated = hourAgo))
        }
        val activity = openApp().get()
        waitFor("the server's newer copy did not reach Room") {
            // single() also fails if the pull added a second row instead of replacing the first.
            offMain { tasks.allTasks.first() }.single().title == "As edited elsewhere"
        }

        activity.findViewById<View>(R.id.create_button).performClick()
        // Returns null until an AddTaskFragment in the nav host's children reports isLoaded, so
        // the waitFor below retries.
        fun sheet() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.fragments.filterIsInstance<AddTaskFragment>().firstOrNull()?.takeIf { it.isLoaded }
        waitFor("the add-task sheet did not open") { sheet() != null }
        sheet()!!.requireView().findViewById<AppCompatEditText>(R.id.task_title_edit_text).setText("Walk the dog")
        sheet()!!.requireView().findViewById<View>(R.id.add_task_save_button).performClick()

        waitFor("the added task did not reach the server") {
            // The server's map is read under its lock while the push may still be writing to it.
            synchronized(server) { server.tasks.values.any { it.owner == uid && it.fields["title"] == "Walk the dog" } }
        }
        // Exactly one matching copy, so the save was not pushed twice.
        assertEquals(1, synchronized(server) { server.tasks.values.count { it.owner == uid && it.fields["title"] == "Walk the dog" } })
        assertTrue(awaitWork().all { it.isFinished })
    }

    @Test
    fun taskEditedInTheAppArrivesOnTheServer() {
        // insertOrReplace answers the new row id; the job below is keyed by that local id.
        val localId = offMain { tasks.insertOrReplace(task("Buy milk"))!! }

        TasksViewModel().scheduleJob(localId.toString(), context, withoutUi = true)

        // Exactly one work item, which succeeded: the single push.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), awaitWork())
        val kept = server.tasks.values.single { it.owner == uid }
        assertEquals("Buy milk", kept.fields["title"])
        assertEquals("TODO", kept.fields["status"])
        // The pushed row now carries the server's id, so later pulls and deletes match it by
        // taskId.
        assertEquals(kept.id, offMain { tasks.getTask(localId.toInt()).first() }!!.taskId)
    }

    @Test
    fun taskDeletedLocallyIsDeletedOnTheServer() {
        // a local id no server id shares, as remote tasks' generated ids are
        val localId = offMain { tasks.insertOrReplace(task("Call Bob").copy(id = 4242))!! }
        TasksViewModel().scheduleJob(localId.toString(), context, withoutUi = true)
        awaitWork()
        val pushed = offMain { tasks.getTask(localId.toInt()).first() }!!
        offMain {
            // The pushed copy, with its server taskId, is listed as deleted before its row is
            // removed, so the next job finds no row but has the id to delete.
            UserPreferencesRepository(context).addUserTasksDeleted(listOf(pushed))
            tasks.deleteTask(localId.toInt())
        }

        TasksViewModel().scheduleJob(localId.toString(), context, withoutUi = true)

        // Two successes: the earlier push and this delete, because finished work is only pruned in
        // setUp.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), awaitWork())
        // The server's map is keyed by the server's task id.
        assertNull(server.tasks[pushed.taskId])
    }

    @Test
    fun serverTasksArriveInAnEmptyRoomOnSync() {
        // A second client for the same uid, standing for another device of this user.
        val otherDevice = SyncRepository(NetworkManager.build("uid:$uid"))
        offMain {
            otherDevice.updateTask(task("Water plants")).first()
            otherDevice.updateTask(task("Pay rent")).first()
        }

        mainViewModel().syncTasksFromServer(context)

        // Waits for both rows; the set comparison below ignores the order in which they arrive.
        waitFor("the server's tasks did not arrive") { offMain { tasks.allTasks.first() }.size == 2 }
        assertEquals(setOf("Water plants", "Pay rent"), offMain { tasks.allTasks.first() }.map { it.title }.toSet())
    }

    @Test
    fun pullKeepsTheNewerCopyAndAddsTasksSharedWithTheUser() {
        val otherDevice = SyncRepository(NetworkManager.build("uid:$uid"))
        val hourAgo = Date(System.currentTimeMillis() - 3_600_000)
        val inAnHour = Date(System.currentTimeMillis() + 3_600_000)
        val email = FirebaseAuth.getInstance().currentUser!!.email!!
        val (a, b, shared) = offMain {
            val a = otherDevice.updateTask(task("A from the other device")).first().data!!.taskId!!
            val b = otherDevice.updateTask(task("B from the other device")).first().data!!.taskId!!
            // A's local copy is an hour older than the server's, so the server's copy should win.
            tasks.insertOrReplace(task("A as edited here", a, updated = hourAgo))
            // B's local copy is an hour newer than the server's, so it should be kept.
            tasks.insertOrReplace(task("B as edited here", b, updated = inAnHour))
            val bob = SyncRepository(NetworkManager.build("uid:bob$uid"))
            val shared = bob.updateTask(task("Plan the trip", owner = "bob$uid")).first().data!!.taskId!!
            // Bob's invite carries "[email!taskId]" in the link's data; the same string, accepted
            // by this user, makes them a collaborator on Bob's task.
            bob.inviteCollaborator("bob$uid", "https://links.example?data=[$email!$shared]", "Bob")
            otherDevice.addCollaborators("[$email!$shared]", uid)
            Triple(a, b, shared)
        }

        mainViewModel().syncTasksFromServer(context)

        // The pull runs as a single work item.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), awaitWork())
        val local = offMain { tasks.allTasks.first() }.associateBy { it.taskId }
        assertEquals("A from the other device", local[a]!!.title)
        assertEquals("B as edited here", local[b]!!.title)
        assertEquals("Plan the trip", local[shared]!!.title)
        // The shared task keeps the invite string as its collaboratorId.
        assertEquals("[$email!$shared]", local[shared]!!.collaboratorId)
        // A's older local title must be gone rather than left as a second row.
        assertFalse(local.values.any { it.title == "A as edited here" })
    }

    @Test
    fun invitedCollaboratorJoinsAndThePullShowsThem() {
        val localId = offMain { tasks.insertOrReplace(task("Paint the fence"))!! }
        // The task is pushed first so it has a server id to invite on.
        TasksViewModel().scheduleJob(localId.toString(), context, withoutUi = true)
        awaitWork()
        val taskId = offMain { tasks.getTask(localId.toInt()).first() }!!.taskId!!

        mainViewModel().inviteCollaborators(listOf("bob@example.org"), listOf(taskId))
        waitFor("bob was not invited") { synchronized(server) { server.invites.any { it.inviter == uid } } }
        // Bob accepts as "bob$uid" and gets back the tasks he joined.
        val joined = offMain { SyncRepository(NetworkManager.build("uid:bob$uid")).addCollaborators("[bob@example.org!$taskId]", "bob$uid") }
        mainViewModel().syncTasksFromServer(context)
        // The collaboratorId is null until the pull brings Bob's membership back.
        waitFor("the pull did not show bob on the task") { offMain { tasks.getTask(localId.toInt()).first() }!!.collaboratorId != null }

        assertEquals(listOf("Paint the fence"), joined!!.map { it.title })
        assertEquals("[bob@example.org!$taskId]", offMain { tasks.getTask(localId.toInt()).first() }!!.collaboratorId)
    }

    @Test
    fun profileKeepsSignUpNamePointsAndAvatar() = offMain {
        val email = FirebaseAuth.getInstance().currentUser!!.email!!
        val users = UserRepository(NetworkManager.allDoneApi)
        val sync = SyncRepository(NetworkManager.allDoneApi)
        val invitee = SyncRepository(NetworkManager.build("uid:bob$uid"))
        users.completeSignUp(email, "secret12", "Ada", uid).first()
        users.updateProfileName(uid, "Ada L").first()
        // Points add up: 5 + 5 + 13 + 34 = 57 exp, with two "tick" entries, one "focus" and one
        // "invite" from the other client, matching 57, 2, 1 and 1 below.
        sync.addUserPoints(uid, 5, "tick")
        sync.addUserPoints(uid, 5, "tick")
        sync.addUserPoints(uid, 13, "focus")
        invitee.addUserPoints(uid, 34, "invite")
        // The bytes include -1 and 0, so a transfer that mangles signed or zero bytes fails the
        // array comparisons.
        val image = File(context.cacheDir, "avatar.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, -1, 0)) }
        // The answer stamp becomes the profile's profileUrl, and "$stamp.jpg" is the name the
        // avatar is fetched by.
        val stamp = sync.uploadProfilePic(uid, "avatar.jpg", image.path)

        val profile = users.getProfile(email).first().data!!
        assertEquals("Ada L", profile.displayName)
        assertEquals(listOf(57, 2, 1, 1), listOf(profile.exp, profile.completed, profile.focused, profile.invited))
        assertEquals(listOf(5, 5, 13, 34), sync.getUserPoints(uid)!!.map { it.points })
        assertEquals(stamp, profile.profileUrl)
        val own = sync.getProfilePic(uid, "${profile.profileUrl}.jpg", File(context.cacheDir, "own.jpg"))
        assertArrayEquals(image.readBytes(), own!!.readBytes())
        // A collaborator fetches the avatar by the owner's email rather than by uid.
        val seenByCollaborator = invitee.getCollabProfilePic(email, "1", File(context.cacheDir, "collab.jpg"))
        assertArrayEquals(image.readBytes(), seenByCollaborator!!.readBytes())

        sync.deleteAvatar(uid)
        // After deleteAvatar, the same name answers null.
        assertNull(sync.getProfilePic(uid, "$stamp.jpg", File(context.cacheDir, "gone.jpg")))
        sync.deleteUserAccount(uid, email).first()
        // Deleting the account also empties the user's point history.
        assertEquals(0, sync.getUserPoints(uid)!!.size)
    }

    @Test
    fun aRefusedDeactivationAnswersAnError() {
        val refused = SyncRepository(NetworkManager.build("")) // no ID token: the server answers 401
        // A 401 comes back as a Status.ERROR resource.
        assertEquals(Status.ERROR, offMain { refused.deleteUserAccount(uid, "ada@example.org").first() }.status)
    }
}
