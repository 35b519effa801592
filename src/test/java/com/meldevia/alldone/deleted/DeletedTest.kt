/*
 * Drives the deleted-tasks screen of MainActivity for a newly signed-in user. Tasks are first
 * placed in the deleted list kept in preferences, then the app is opened and the drawer's Deleted
 * item is triggered. Rows are clicked or long-clicked to restore tasks or delete them for good.
 * Results are checked in three places: the adapter's items, the deleted list in preferences, and
 * the task store read through TaskRepository. Asynchronous effects are awaited with waitFor, and
 * dialogs are confirmed through Robolectric's latest shown dialog.
 */
package com.meldevia.alldone.deleted

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.closeApp
import com.meldevia.alldone.idleMain
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.offMain
import com.meldevia.alldone.openApp
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.signInNewUser
import com.meldevia.alldone.ui.deleted.DeletedAdapter
import com.meldevia.alldone.waitFor
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The deleted-tasks screen as a signed-in user reaches it: task list → drawer → Deleted. */
@RunWith(RobolectricTestRunner::class)
class DeletedTest {

    private lateinit var activity: MainActivity
    /**
     * This is looked up on each use, because every test opens a new activity.
     */
    private val nav: NavController get() = Navigation.findNavController(activity, R.id.nav_host_fragment)
    private val prefs by lazy { UserPreferencesRepository(RuntimeEnvironment.getApplication()) }

    @Before
    fun signIn() {
        signInNewUser("deleted")
    }

    @After
    fun close() = closeApp()

    private fun daysAgo(days: Int): Date = Calendar.getInstance().apply { add(Calendar.DATE, -days) }.time

    /**
     * The default lastUpdated of one day ago lies inside the one-month window the screen lists.
     */
    private fun task(id: Int, title: String, lastUpdated: Date? = daysAgo(1)) = Task(
        id = id, userId = "", title = title, task = null, startDate = null, lastUpdated = lastUpdated, groups = "Personal",
        repeat = null, status = null, priority = null, bgColor = null, latitude = null, longitude = null,
        distance = null, imageUrl = null, voiceUrl = null, duration = null, collaboratorId = null
    )

    private fun open(vararg deleted: Task) {
        // Tasks are stored before the app opens so the screen's first load already holds them.
        // Replacing rather than adding drops any tasks left by earlier tests.
        offMain { prefs.replaceUserTasksDeleted(deleted.toList()) }
        openScreen()
    }

    private fun openScreen() {
        activity = openApp().get()
        waitFor("the task list did not open") { nav.currentDestination?.id == R.id.tasksFragment }
        activity.findViewById<NavigationView>(R.id.navigation_view)!!.menu.performIdentifierAction(R.id.side_menu_deleted, 0)
        // This waits for a non-empty list as well as the destination, so every caller must seed at
        // least one task that will be shown.
        waitFor("the deleted list did not show") { nav.currentDestination?.id == R.id.deletedFragment && shown().isNotEmpty() }
    }

    private fun list() = activity.findViewById<RecyclerView>(R.id.deleted_list)!!
    /**
     * Titles come from the adapter, not from laid-out rows. The result is an empty list while the
     * RecyclerView or its adapter is missing.
     */
    private fun shown() = (activity.findViewById<RecyclerView>(R.id.deleted_list)?.adapter as? DeletedAdapter)?.items?.map { it.title } ?: emptyList()
    /**
     * This is non-null only for positions the RecyclerView has already bound.
     */
    private fun row(position: Int): View = list().findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.task_card)!!
    private fun stored() = offMain { prefs.getDeletedTasks().first() }.map { it.title }
    /**
     * A null result means the id is not in the task store.
     */
    private fun inRoom(id: Int) = offMain { TaskRepository().getTask(id).first() }

    private fun menu(id: Int) {
        activity.findViewById<MaterialToolbar>(R.id.deleted_toolbar)!!.menu.performIdentifierAction(id, 0)
        // idleMain lets the menu action's main-thread work run before the next step.
        idleMain()
    }

    /**
     * This presses the positive button of the last shown dialog, so it must follow the action that
     * opened one.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
    }

    @Test
    fun listsOnlyTheLastMonthsDeletedTasks() {
        offMain {
            // Task 1, at 40 days, is past a month and task 3 has no date. Only "recent" and the
            // added "just now" are listed, in that order.
            prefs.replaceUserTasksDeleted(listOf(task(1, "old", daysAgo(40)), task(2, "recent"), task(3, "undated", null)))
            prefs.addUserTasksDeleted(listOf(task(4, "just now")))
        }
        openScreen()
        assertEquals(listOf("recent", "just now"), shown())
    }

    @Test
    fun tappedTaskIsRestored() {
        open(task(11, "keep"), task(12, "bring back"))
        // A plain tap on row 1 asks to restore just that task. After confirming, the task leaves
        // the deleted list, is back in the task store, and the app returns to the task list.
        row(1).performClick()
        confirm()
        waitFor("the restored task stayed in the deleted list") { stored() == listOf("keep") }
        assertEquals("bring back", inRoom(12)!!.title)
        assertEquals(R.id.tasksFragment, nav.currentDestination?.id)
    }

    @Test
    fun selectedTaskIsDeletedForGood() {
        open(task(21, "gone"), task(22, "stays"))
        // A long click starts selection with row 0 selected.
        row(0).performLongClick()
        idleMain()
        menu(R.id.menu_delete_deleted)
        confirm()
        waitFor("the task deleted for good is still shown") { shown() == listOf("stays") }
        assertEquals(listOf("stays"), stored())
        // Deleting for good leaves nothing in the task store for id 21.
        assertEquals(null, inRoom(21))
    }

    @Test
    fun severalSelectedTasksAreRestoredTogether() {
        open(task(31, "first"), task(32, "second"), task(33, "third"))
        row(0).performLongClick()
        idleMain()
        // Once selection has started, a plain tap adds row 2 instead of restoring it, so the
        // toolbar counter shows 2.
        row(2).performClick()
        idleMain()
        assertEquals("2", (list().parent as View).findViewById<TextView>(R.id.toolbar_counter)!!.text.toString())

        menu(R.id.menu_restore_deleted)
        confirm()
        waitFor("the restored tasks stayed in the deleted list") { stored() == listOf("second") }
        // mapNotNull drops id 32, which stays deleted, so only the two restored titles remain.
        assertEquals(listOf("first", "third"), listOf(31, 32, 33).mapNotNull { inRoom(it)?.title })
    }
}
