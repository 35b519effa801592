package com.meldevia.alldone.tasks

import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.closeApp
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.goOnline
import com.meldevia.alldone.idleMain
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskPriority
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.offMain
import com.meldevia.alldone.openApp
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.signInNewUser
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import com.meldevia.alldone.ui.task.adapter.ItemsDraggableExpandableAdapter
import com.meldevia.alldone.waitFor
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Each job of the task list, reached as a signed-in, verified user opens the app (App → MainActivity). */
@RunWith(RobolectricTestRunner::class)
class TasksScreenTest {

    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val context get() = RuntimeEnvironment.getApplication()
    private val prefs by lazy { UserPreferencesRepository(context) }
    private val repository by lazy { TaskRepository(DatabaseManager.provideTaskDao()) }
    private val auth get() = FirebaseAuth.getInstance()

    @Before
    fun signIn() {
        MakePurchaseViewModel.isPurchased = false
        // Preferences outlive a test in this JVM: each test starts from the list's defaults.
        offMain {
            prefs.setUserSort(0)
            prefs.setExpandableStates(emptySet())
            prefs.setUserSortOrder(hashMapOf())
            prefs.replaceUserTasksDeleted(emptyList())
        }
        signInNewUser("tasks")
    }

    @After
    fun stop() {
        closeApp()
        auth.signOut()
    }

    private fun add(title: String, group: String? = "personal", status: TaskStatus? = null,
                    priority: TaskPriority? = null, date: Date? = null, backendId: Int? = null) = offMain {
        repository.insertOrReplace(Task(0, backendId, auth.currentUser!!.uid, title, null, date, Date(), group, null,
            status, priority, null, null, null, null, null, null, null, null))!!.toInt()
    }

    private fun task(id: Int) = offMain { repository.getTask(id).first() }

    /** Runs the main looper a tenth of a second on, so that the list lays out what changed. */
    private fun idle() = idleMain(FRAME)

    /** Waits, a tenth of a second of the looper a round, until [done] holds; a failure names what the screen shows. */
    private fun awaitUntil(done: () -> Boolean) = try {
        waitFor("not met in time", step = FRAME, condition = done)
    } catch (e: AssertionError) {
        throw AssertionError("${e.message}; on ${destination()}: ${groups()} ${cards()}")
    }

    private fun navController() = Navigation.findNavController(activity, R.id.nav_host_fragment)
    private fun destination() = navController().currentDestination?.id

    private fun start(screen: Int = R.id.tasksFragment) {
        controller = openApp()
        awaitUntil { destination() == screen && (screen != R.id.tasksFragment || rows().isNotEmpty()) }
    }

    /** Leaves the screen or sheet on top of the list (the list hears of it once the looper runs). */
    private fun back() {
        navController().popBackStack()
        idle()
        awaitUntil { destination() == R.id.tasksFragment }
    }

    private fun restart() {
        controller.pause().stop().destroy()
        idle()
        start()
    }

    private fun list() = activity.findViewById<RecyclerView>(R.id.tasks_recycler_view)
    private fun adapter() = WrapperAdapterUtils.findWrappedAdapter(list().adapter, ItemsDraggableExpandableAdapter::class.java)
    private fun rows(): List<View> = list()?.let { l -> (0 until l.childCount).map { l.getChildAt(it) } }.orEmpty()

    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        else -> emptyList()
    }

    /** Group titles with the count each shows, in list order. */
    private fun groups(): List<Pair<String, String>> = rows().mapNotNull { row ->
        row.findViewById<TextView>(R.id.group_title)?.let {
            val count = row.findViewById<TextView>(R.id.group_count)
            it.text.toString() to (if (count.visibility == View.VISIBLE) count.text.toString() else "0")
        }
    }

    private fun group(key: Int) = rows().first { it.findViewById<TextView>(R.id.group_title)?.text == activity.getString(key) }
    private fun card(title: String) = rows().first { it.findViewById<TextView>(R.id.task_title)?.text == title }
    private fun cards() = rows().mapNotNull { it.findViewById<TextView>(R.id.task_title)?.text?.toString() }

    /** A finger's tap on [view] in the list (the list's managers read touches, not clicks). */
    private fun tap(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val origin = IntArray(2).also { list().getLocationInWindow(it) }
        val x = (at[0] - origin[0] + view.width / 2).toFloat()
        val y = (at[1] - origin[1] + view.height / 2).toFloat()
        val time = SystemClock.uptimeMillis()
        list().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        list().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    private fun expand(key: Int) {
        awaitUntil { rows().any { it.findViewById<TextView>(R.id.group_title)?.text == activity.getString(key) } }
        tap(group(key).findViewById(R.id.group_expand_click))
    }

    private fun select(vararg titles: String) {
        awaitUntil { titles.all { it in cards() } }
        card(titles.first()).findViewById<View>(R.id.task_card).performLongClick()
        titles.drop(1).forEach { card(it).findViewById<View>(R.id.task_card).performClick() }
        idle()
    }

    private fun toolbar() = activity.findViewById<MaterialToolbar>(R.id.toolbar)
    private fun menu(id: Int) {
        toolbar().menu.performIdentifierAction(id, 0)
        idle()
    }

    /** Taps the row of the open bottom sheet's list that shows [text]. */
    private fun pick(listId: Int, text: String? = null, position: Int = -1) {
        awaitUntil { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(listId)?.childCount ?: 0 > 0 }
        val sheetList = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(listId)
        val row = if (text != null) (0 until sheetList.childCount).map { sheetList.getChildAt(it) }.first { text in texts(it) }
        else sheetList.getChildAt(position)
        (row.findViewById<View>(R.id.option_item_container) ?: row.findViewById(R.id.tag_color)).performClick()
        idle()
    }

    @Test
    fun signedInStartShowsTheTasksInTheirGroups() {
        add("Run"); add("Report", "work"); add("Milk", "groceries"); add("Read", null)
        start()

        assertEquals(
            listOf(activity.getString(R.string.group_personal) to "2", activity.getString(R.string.group_work) to "1",
                activity.getString(R.string.group_groceries) to "1"),
            groups()
        )
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottom_app_bar).visibility)
    }

    @Test
    fun sortSheetRegroupsTheListByPriorityDateAndStatus() {
        add("Run", priority = TaskPriority.HIGH, status = TaskStatus.DONE, date = Date())
        add("Report", "work")
        start()

        val expected = mapOf(
            R.string.priority to listOf(R.string.group_critical to "0", R.string.group_high to "1", R.string.group_medium to "0",
                R.string.group_low to "0", R.string.group_undefined to "1"),
            R.string.date to listOf(R.string.group_today to "1", R.string.group_tomorrow to "0", R.string.group_this_week to "0",
                R.string.group_upcoming to "0", R.string.group_undefined to "1"),
            R.string.status to listOf(R.string.group_in_progress to "0", R.string.group_todo to "0", R.string.group_done to "1",
                R.string.group_undefined to "1"),
        )
        for ((option, groupsShown) in expected) {
            menu(R.id.menu_filter_main)
            assertEquals(R.id.sortDialog, destination())
            pick(R.id.sort_list, activity.getString(option))
            val wanted = groupsShown.map { activity.getString(it.first) to it.second }
            awaitUntil { destination() == R.id.tasksFragment && groups() == wanted }
        }
    }

    @Test
    fun expandedGroupsAndDraggedOrderAreKeptOnTheNextStart() {
        add("Run"); val swim = add("Swim"); add("Ride"); add("Report", "work")
        start()
        expand(R.string.group_personal)
        expand(R.string.group_work)
        awaitUntil { "Report" in cards() }
        expand(R.string.group_work)
        awaitUntil { offMain { prefs.expandableStates.first() } == setOf("0") }
        val shown = cards()

        // The drag and drop manager hands a drop to the adapter as a move, then ends the drag.
        adapter().onMoveChildItem(0, 0, 0, 2)
        adapter().onChildDragFinished(0, 0, 0, 2, true)
        restart()

        assertEquals(listOf(shown[1], shown[2], shown[0]), cards())

        // A card dropped on another group takes that group.
        adapter().onMoveChildItem(0, 0, 1, 0)
        awaitUntil { task(swim)?.groups == "work" }
    }

    @Test
    fun selectedTasksGetStatusDonePriorityAndColourFromTheSheets() {
        val run = add("Run"); val swim = add("Swim")
        start()
        expand(R.string.group_personal)
        select("Run", "Swim")
        assertEquals("2", activity.findViewById<TextView>(R.id.toolbar_counter).text.toString())

        menu(R.id.menu_status_main)
        assertEquals(R.id.statusDialog, destination())
        pick(R.id.status_list, activity.getString(R.string.done))
        awaitUntil { task(run)?.status == TaskStatus.DONE && task(swim)?.status == TaskStatus.DONE }
        awaitUntil { destination() == R.id.tasksFragment && card("Run").findViewById<TextView>(R.id.task_progress_text).text == activity.getString(R.string.done) }

        select("Run")
        menu(R.id.menu_flag_main)
        pick(R.id.priority_list, activity.getString(R.string.priority_high))
        awaitUntil { task(run)?.priority == TaskPriority.HIGH }
        assertEquals(null, task(swim)?.priority)

        awaitUntil { destination() == R.id.tasksFragment }
        select("Swim")
        menu(R.id.menu_color_main)
        pick(R.id.color_list, position = BgColor.GREEN.ordinal)
        awaitUntil { task(swim)?.bgColor == BgColor.GREEN }
    }

    @Test
    fun selectedTasksAreDeletedAndKeptInTheDeletedList() {
        add("Run"); add("Swim"); val keep = add("Ride")
        start()
        expand(R.string.group_personal)
        select("Run", "Swim")
        menu(R.id.menu_delete_main)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        awaitUntil { offMain { repository.allTasks.first() }.map { it.id } == listOf(keep) }
        awaitUntil { offMain { prefs.getDeletedTasks().first() }.map { it.title }.toSet() == setOf("Run", "Swim") }
        awaitUntil { cards() == listOf("Ride") }
    }

    @Test
    fun tappingATaskOpensItForEditing() {
        val run = add("Run")
        start()
        expand(R.string.group_personal)
        awaitUntil { "Run" in cards() }
        card("Run").findViewById<View>(R.id.task_card).performClick()
        awaitUntil { destination() == R.id.addTaskFragment }
        assertEquals(run.toString(), navController().currentBackStackEntry!!.arguments!!.getString("taskId"))
    }

    @Test
    fun drawerAndToolbarEntriesOpenTheirScreens() {
        add("Run")
        start()
        val drawer = activity.findViewById<NavigationView>(R.id.navigation_view)
        for ((item, screen) in listOf(R.id.side_menu_settings to R.id.settingsFragment, R.id.side_menu_help to R.id.feedbackFragment,
            R.id.side_menu_templates to R.id.templateFragment, R.id.side_menu_deleted to R.id.deletedFragment)) {
            drawer.menu.performIdentifierAction(item, 0)
            awaitUntil { destination() == screen }
            back()
        }
        drawer.menu.performIdentifierAction(R.id.side_menu_follow_us, 0)
        idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun focusCollaborateAndUpgradeOpenTheOfferForAnUnpaidUser() {
        add("Run", backendId = 7)
        start()
        expand(R.string.group_personal)
        for (item in listOf(R.id.menu_focus_main, R.id.menu_collaborate_main)) {
            select("Run")
            menu(item)
            awaitUntil { destination() == R.id.premiumDialog }
            back()
        }
        activity.findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0).findViewById<View>(R.id.upgrade_button).performClick()
        awaitUntil { destination() == R.id.premiumDialog }
    }

    @Test
    fun aNewUserIsAskedOnTheListToVerifyTheirAddress() {
        auth.signOut()
        goOnline()
        start(R.id.mainFragment)
        activity.findViewById<View>(R.id.main_sign_up_text).performClick()
        idle()
        activity.findViewById<EditText>(R.id.sign_up_full_name_edit_text).setText("Ada Lovelace")
        activity.findViewById<EditText>(R.id.sign_up_email_edit_text).setText("ada${System.nanoTime()}@example.org")
        activity.findViewById<EditText>(R.id.sign_up_password_edit_text).setText("engines12")
        activity.findViewById<View>(R.id.sign_up_btn).performClick()
        awaitUntil { destination() == R.id.tasksFragment && ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.verify_button) != null }

        // The sign-in stand-in verifies an address as soon as the mail is asked for, so the list's next check of
        // the account may already have closed the prompt: it was shown, and its buttons answer.
        val prompt = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.verify_button) != null }
        prompt.findViewById<View>(R.id.resend_email).performClick()
        assertEquals(activity.getString(R.string.email_sent), ShadowToast.getTextOfLatestToast())
    }

    private companion object {
        val FRAME: Duration = Duration.ofMillis(100)
    }

    @Test
    fun aCardSharedWithAnEntryWithoutItsTaskIdIsShown() {
        offMain {
            repository.insertOrReplace(Task(0, null, auth.currentUser!!.uid, "Party", null, null, Date(), "personal",
                null, null, null, null, null, null, null, null, null, null, "[bob@example.org]"))
        }
        start()
        expand(R.string.group_personal)
        awaitUntil { "Party" in cards() }
    }
}
