package com.meldevia.alldone.backend

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.SyncRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.repository.UserRepository
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import com.meldevia.alldone.ui.task.AddTaskFragment
import com.meldevia.alldone.ui.task.TasksViewModel
import com.meldevia.alldone.util.TranslationManager
import java.io.File
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sync with the backend replacement, through the WorkManager and the database that App starts. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer
    private lateinit var uid: String
    private lateinit var tasks: TaskRepository

    @Before
    fun setUp() {
        server = BackendServer.start()
        // App starts WorkManager once per process: what earlier tests here left finished is dropped.
        WorkManager.getInstance(context).pruneWork().result.get()
        tasks = TaskRepository(DatabaseManager.provideTaskDao())
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("ada${System.nanoTime()}@example.org", "secret12")
        uid = auth.currentUser!!.uid
        NetworkManager.setToken(auth.currentUser!!.getIdToken(false).result.token!!)
    }

    private fun task(title: String, taskId: Int? = null, updated: Date = Date(), owner: String = uid) = Task(
        taskId = taskId, userId = owner, title = title, task = "body of $title", startDate = null,
        lastUpdated = updated, groups = "personal", repeat = null, status = TaskStatus.TODO, priority = null,
        bgColor = null, latitude = null, longitude = null, distance = null, imageUrl = null, voiceUrl = null,
        duration = null, collaboratorId = null
    )

    private fun mainViewModel() =
        MainViewModel(UserPreferencesRepository(context), tasks, TranslationManager.getTranslatedMap(context))

    /** Runs the main looper until [done] holds or 10 s pass. */
    private fun awaitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Waits for the work enqueued so far and answers its final states. */
    private fun awaitWork(): List<WorkInfo.State> {
        val all = WorkQuery.fromStates(*WorkInfo.State.values())
        val workManager = WorkManager.getInstance(context)
        awaitUntil { workManager.getWorkInfos(all).get().let { it.isNotEmpty() && it.all { info -> info.state.isFinished } } }
        return workManager.getWorkInfos(all).get().map { it.state }
    }

    @Test
    fun theAppPullsAtStartAndPushesATaskAddedThroughTheFab() {
        FirebaseAuth.getInstance().currentUser!!.run { sendEmailVerification(); reload() }
        MakePurchaseViewModel.isPurchased = false
        val hourAgo = Date(System.currentTimeMillis() - 3_600_000)
        runBlocking {
            val id = SyncRepository(NetworkManager.build("uid:$uid")).updateTask(task("As edited elsewhere")).first().data!!.taskId
            tasks.insertOrReplace(task("As first written", id, updated = hourAgo))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitUntil { runBlocking { tasks.allTasks.first().single().title == "As edited elsewhere" } }
        assertEquals("As edited elsewhere", runBlocking { tasks.allTasks.first() }.single().title)

        activity.findViewById<View>(R.id.create_button).performClick()
        fun sheet() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.fragments.filterIsInstance<AddTaskFragment>().firstOrNull()?.takeIf { it.isLoaded }
        awaitUntil { sheet() != null }
        sheet()!!.requireView().findViewById<AppCompatEditText>(R.id.task_title_edit_text).setText("Walk the dog")
        sheet()!!.requireView().findViewById<View>(R.id.add_task_save_button).performClick()

        awaitUntil { server.tasks.values.any { it.owner == uid && it.fields["title"] == "Walk the dog" } }
        assertEquals(1, server.tasks.values.count { it.owner == uid && it.fields["title"] == "Walk the dog" })
        assertTrue(awaitWork().all { it.isFinished })
    }

    @Test
    fun taskEditedInTheAppArrivesOnTheServer() = runBlocking {
        val localId = tasks.insertOrReplace(task("Buy milk"))!!

        TasksViewModel().scheduleJob(localId.toString(), context, withoutUi = true)

        assertEquals(listOf(WorkInfo.State.SUCCEEDED), awaitWork())
        val kept = server.tasks.values.single { it.owner == uid }
        assertEquals("Buy milk", kept.fields["title"])
        assertEquals("TODO", kept.fields["status"])
        assertEquals(kept.id, tasks.getTask(localId.toInt()).first()!!.taskId)
    }

    @Test
    fun taskDeletedLocallyIsDeletedOnTheServer() = runBlocking {
        // a local id no server id shares, as remote tasks' generated ids are
        val localId = tasks.insertOrReplace(task("Call Bob").copy(id = 4242))!!
        TasksViewModel().scheduleJob(localId.toString(), context, withoutUi = true)
        awaitWork()
        val pushed = tasks.getTask(localId.toInt()).first()!!
        UserPreferencesRepository(context).addUserTasksDeleted(listOf(pushed))
        tasks.deleteTask(localId.toInt())

        TasksViewModel().scheduleJob(localId.toString(), context, withoutUi = true)

        assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), awaitWork())
        assertNull(server.tasks[pushed.taskId])
    }

    @Test
    fun serverTasksArriveInAnEmptyRoomOnSync() = runBlocking {
        val otherDevice = SyncRepository(NetworkManager.build("uid:$uid"))
        otherDevice.updateTask(task("Water plants")).first()
        otherDevice.updateTask(task("Pay rent")).first()

        mainViewModel().syncTasksFromServer(context)

        awaitUntil { runBlocking { tasks.allTasks.first().size == 2 } }
        assertEquals(setOf("Water plants", "Pay rent"), tasks.allTasks.first().map { it.title }.toSet())
    }

    @Test
    fun pullKeepsTheNewerCopyAndAddsTasksSharedWithTheUser() = runBlocking {
        val otherDevice = SyncRepository(NetworkManager.build("uid:$uid"))
        val hourAgo = Date(System.currentTimeMillis() - 3_600_000)
        val inAnHour = Date(System.currentTimeMillis() + 3_600_000)
        val a = otherDevice.updateTask(task("A from the other device")).first().data!!.taskId!!
        val b = otherDevice.updateTask(task("B from the other device")).first().data!!.taskId!!
        tasks.insertOrReplace(task("A as edited here", a, updated = hourAgo))
        tasks.insertOrReplace(task("B as edited here", b, updated = inAnHour))
        val bob = SyncRepository(NetworkManager.build("uid:bob$uid"))
        val shared = bob.updateTask(task("Plan the trip", owner = "bob$uid")).first().data!!.taskId!!
        val email = FirebaseAuth.getInstance().currentUser!!.email!!
        bob.inviteCollaborator("bob$uid", "https://links.example?data=[$email!$shared]", "Bob")
        otherDevice.addCollaborators("[$email!$shared]", uid)

        mainViewModel().syncTasksFromServer(context)

        assertEquals(listOf(WorkInfo.State.SUCCEEDED), awaitWork())
        val local = tasks.allTasks.first().associateBy { it.taskId }
        assertEquals("A from the other device", local[a]!!.title)
        assertEquals("B as edited here", local[b]!!.title)
        assertEquals("Plan the trip", local[shared]!!.title)
        assertEquals("[$email!$shared]", local[shared]!!.collaboratorId)
        assertFalse(local.values.any { it.title == "A as edited here" })
    }

    @Test
    fun invitedCollaboratorJoinsAndThePullShowsThem() = runBlocking {
        val localId = tasks.insertOrReplace(task("Paint the fence"))!!
        TasksViewModel().scheduleJob(localId.toString(), context, withoutUi = true)
        awaitWork()
        val taskId = tasks.getTask(localId.toInt()).first()!!.taskId!!

        mainViewModel().inviteCollaborators(listOf("bob@example.org"), listOf(taskId))
        awaitUntil { server.invites.any { it.inviter == uid } }
        val joined = SyncRepository(NetworkManager.build("uid:bob$uid")).addCollaborators("[bob@example.org!$taskId]", "bob$uid")
        mainViewModel().syncTasksFromServer(context)
        awaitUntil { runBlocking { tasks.getTask(localId.toInt()).first()!!.collaboratorId != null } }

        assertEquals(listOf("Paint the fence"), joined!!.map { it.title })
        assertEquals("[bob@example.org!$taskId]", tasks.getTask(localId.toInt()).first()!!.collaboratorId)
    }

    @Test
    fun profileKeepsSignUpNamePointsAndAvatar() = runBlocking {
        val email = FirebaseAuth.getInstance().currentUser!!.email!!
        val users = UserRepository(NetworkManager.allDoneApi)
        val sync = SyncRepository(NetworkManager.allDoneApi)
        val invitee = SyncRepository(NetworkManager.build("uid:bob$uid"))
        users.completeSignUp(email, "secret12", "Ada", uid).first()
        users.updateProfileName(uid, "Ada L").first()
        sync.addUserPoints(uid, 5, "tick")
        sync.addUserPoints(uid, 5, "tick")
        sync.addUserPoints(uid, 13, "focus")
        invitee.addUserPoints(uid, 34, "invite")
        val image = File(context.cacheDir, "avatar.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, -1, 0)) }
        val stamp = sync.uploadProfilePic(uid, "avatar.jpg", image.path)

        val profile = users.getProfile(email).first().data!!
        assertEquals("Ada L", profile.displayName)
        assertEquals(listOf(57, 2, 1, 1), listOf(profile.exp, profile.completed, profile.focused, profile.invited))
        assertEquals(listOf(5, 5, 13, 34), sync.getUserPoints(uid)!!.map { it.points })
        assertEquals(stamp, profile.profileUrl)
        val own = sync.getProfilePic(uid, "${profile.profileUrl}.jpg", File(context.cacheDir, "own.jpg"))
        assertArrayEquals(image.readBytes(), own!!.readBytes())
        val seenByCollaborator = invitee.getCollabProfilePic(email, "1", File(context.cacheDir, "collab.jpg"))
        assertArrayEquals(image.readBytes(), seenByCollaborator!!.readBytes())

        sync.deleteAvatar(uid)
        assertNull(sync.getProfilePic(uid, "$stamp.jpg", File(context.cacheDir, "gone.jpg")))
        sync.deleteUserAccount(uid, email).first()
        assertEquals(0, sync.getUserPoints(uid)!!.size)
    }
}
