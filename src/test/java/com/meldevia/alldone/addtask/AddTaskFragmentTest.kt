/*
 * Drives the add and edit task sheet through MainActivity and checks what it leaves in Room, in
 * the DataStore deleted list, in the alarm manager and on the backend replacement. Before each
 * test it clears the purchase flag, starts the backend, signs a fixed account in and opens the
 * app; closeApp cleans up afterwards. Tasks are inserted and read through TaskRepository inside
 * offMain, because the test thread is the app's main thread and must keep idling it. Saving
 * finishes after the click returns, so every check of stored data polls with waitFor. sheet()
 * waits until the fragment in the nav host's child manager reports its task loaded.
 */
package com.meldevia.alldone.addtask

import android.Manifest
import android.app.AlarmManager
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputLayout
import com.meldevia.alldone.backend.BackendServer
import com.meldevia.alldone.closeApp
import com.meldevia.alldone.openApp
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import org.robolectric.shadows.ShadowDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.idleMain
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskPriority
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.offMain
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.ui.bottomsheets.ReminderBottomSheet
import com.meldevia.alldone.ui.task.AddTaskFragment
import com.meldevia.alldone.ui.task.dialogs.DurationPicker
import com.meldevia.alldone.ui.task.dialogs.DurationPickerDialog
import com.meldevia.alldone.waitFor
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The add/edit task sheet, reached from MainActivity as a signed-in person reaches it. */
@RunWith(RobolectricTestRunner::class)
class AddTaskFragmentTest {

    private lateinit var activity: MainActivity
    private lateinit var server: BackendServer
    private val repository by lazy { TaskRepository(DatabaseManager.provideTaskDao()) }

    @Before
    fun signInAndStart() {
        // isPurchased is read and written on the class, so one test's true would carry into the
        // next test; each test starts unpaid.
        MakePurchaseViewModel.isPurchased = false
        server = BackendServer.start()
        // The same address and password are used in every test.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ada@example.com", "secret12")
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ada@example.com", "secret12")
        activity = openApp().get()
        // Runs what the activity posted while starting.
        idleMain()
    }

    @After
    fun close() = closeApp()

    private fun nav() = activity.findNavController(R.id.nav_host_fragment)

    private fun host() = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!

    /** The sheet once its task row is loaded from Room. */
    private fun sheet(): AddTaskFragment {
        // Assigned inside the wait's condition, so it is set by the time the wait returns.
        lateinit var found: AddTaskFragment
        waitFor("the sheet did not load its task") {
            // isLoaded becomes true only once the task row has reached the sheet; a sheet taken
            // earlier would still show empty fields.
            host().childFragmentManager.fragments.filterIsInstance<AddTaskFragment>().firstOrNull()
                ?.takeIf { it.isLoaded }?.also { found = it } != null
        }
        return found
    }

    private fun openTask(id: Int): AddTaskFragment {
        // The task id goes in as a string argument.
        nav().navigate(R.id.addTaskFragment, bundleOf("taskId" to id.toString()))
        return sheet()
    }

    /**
     * Runs off the main thread while the looper is idled; the repository's returned id is narrowed
     * to Int, and the !! fails the test when it is null.
     */
    private fun insert(task: Task): Int = offMain { repository.insertOrReplace(task)!!.toInt() }

    /**
     * Null once the row is gone; the delete and discard tests wait for exactly that.
     */
    private fun stored(id: Int): Task? = offMain { repository.getTask(id).firstOrNull() }

    /**
     * Only the title, body, start date, repeat, server id and collaborators vary here; the group
     * is "personal" and the second date is the current time.
     */
    private fun task(title: String, body: String = "", startDate: Date? = null, repeat: String? = null,
                     serverId: Int? = null, collaborators: String? = null) =
        Task(0, serverId, "uid", title, body, startDate, Date(), "personal", repeat, null, null, null,
            null, null, null, null, null, null, collaborators)

    private fun <T : View> AddTaskFragment.view(id: Int): T = requireView().findViewById(id)

    /**
     * The idle runs the click's posted work. The stored row may change later still, so callers
     * wait on stored().
     */
    private fun AddTaskFragment.save() {
        view<View>(R.id.add_task_save_button).performClick()
        idleMain()
    }

    @Test
    fun fabOpensTheSheetAndSavingStoresTitleAndTickedChecklistRow() {
        activity.findViewById<View>(R.id.create_button).performClick()
        val sheet = sheet()
        assertEquals(R.id.addTaskFragment, nav().currentDestination?.id)
        // The FAB's sheet already has a row made for it; its id is used to read what the save
        // stores.
        val id = sheet.createdTaskId!!

        sheet.view<AppCompatEditText>(R.id.task_title_edit_text).setText("Groceries")
        // Adds a checklist row, which the lines below find at position 0.
        sheet.view<View>(R.id.tooltip_check_box).performClick()
        val list = sheet.view<RecyclerView>(R.id.task_description_extra)
        // measure(0, 0) leaves both dimensions unspecified, and the layout at 1000 by 1000 makes
        // the list bind its rows.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<EditText>(R.id.check_edit_text).setText("Milk")
        row.findViewById<View>(R.id.check_text).performClick()
        sheet.save()

        waitFor("the title was not saved") { stored(id)?.title == "Groceries" }
        // With an empty note the body holds just the row: "^%t" and "t%^" enclose it, and "!!"
        // marks it ticked.
        assertEquals("^%t!!Milkt%^", stored(id)!!.task)
        assertNotEquals(R.id.addTaskFragment, nav().currentDestination?.id)
    }

    @Test
    fun editingAnExistingTaskShowsItAndSavesTheChangeAndADeletedRow() {
        // The body is the note "Pack" followed by one row, "Passport".
        val id = insert(task("Trip", "Pack^%tPassportt%^"))
        val sheet = openTask(id)

        val title = sheet.view<AppCompatEditText>(R.id.task_title_edit_text)
        assertEquals("Trip", title.text.toString())
        assertEquals("Pack", sheet.view<EditText>(R.id.task_description_edit_text).text.toString())
        assertEquals(2, sheet.checkBoxAdapter.itemCount)

        title.setText("Trip to Rome")
        // Spinner position 1 is stored as group "work".
        sheet.view<Spinner>(R.id.group_spinner).setSelection(1)
        val list = sheet.view<RecyclerView>(R.id.task_description_extra)
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<View>(R.id.check_edit_text).requestFocus()
        row.findViewById<View>(R.id.check_delete).performClick()
        sheet.save()

        waitFor("the new title was not saved") { stored(id)?.title == "Trip to Rome" }
        assertEquals("work", stored(id)!!.groups)
        assertEquals("Pack", stored(id)!!.task)
    }

    @Test
    fun anEmptyDraftIsDiscardedOnLeaving() {
        activity.findViewById<View>(R.id.create_button).performClick()
        val sheet = sheet()
        val id = sheet.createdTaskId!!

        // Cancelling leaves without saving. The untitled draft is removed from Room and recorded
        // among the deleted tasks in preferences.
        sheet.dialog!!.cancel()
        idleMain()

        waitFor("the empty draft was kept") { stored(id) == null }
        // Read through offMain because it is a DataStore read.
        val deleted = offMain { UserPreferencesRepository(activity).getDeletedTasks().first() }
        assertTrue(deleted.any { it.id == id })
    }

    @Test
    fun valuesPassedInPrefillANewTask() {
        // Milliseconds are zeroed because Date.toString drops them and the parsed date must equal
        // `at` exactly. Seconds are zeroed as well.
        val at = Calendar.getInstance().apply { add(Calendar.DATE, 2); set(Calendar.MILLISECOND, 0); set(Calendar.SECOND, 0) }.time
        nav().navigate(
            R.id.addTaskFragment,
            bundleOf("groupName" to "2", "priority" to "high", "status" to "in_progress", "reminderDate" to at.toString())
        )
        val id = sheet().createdTaskId!!

        val row = stored(id)!!
        assertEquals("groceries", row.groups)
        assertEquals(TaskPriority.HIGH, row.priority)
        assertEquals(TaskStatus.IN_PROGRESS, row.status)
        assertEquals(at, row.startDate)
    }

    @Test
    fun aTimeSetInTheReminderSheetReachesTheTaskAndTheAlarm() {
        // Granted up front, because the test expects an alarm to be set.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val later = Calendar.getInstance().apply { add(Calendar.DATE, 2) }.time
        val id = insert(task("Dentist", startDate = later))
        openTask(id).view<View>(R.id.tooltip_reminder).performClick()
        idleMain()
        waitFor("the reminder sheet did not open") { nav().currentDestination?.id == R.id.addReminderDialog }
        val reminderSheet = host().childFragmentManager.fragments.filterIsInstance<ReminderBottomSheet>().single()
        val rows = reminderSheet.requireView().findViewById<RecyclerView>(R.id.reminder_list)
        // The reminder sheet lists 3 rows, and row 0 opens the date picker.
        waitFor("the reminder sheet's rows are not listed") { rows.adapter!!.itemCount == 3 }
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.simple_item_container).performClick()
        idleMain()

        // The pickers are dialog fragments in the reminder sheet's own child manager, found by
        // tag.
        fun dialogButton(tag: String, button: Int) = (reminderSheet.childFragmentManager.findFragmentByTag(tag) as DialogFragment)
            .dialog!!.findViewById<View>(button).performClick()
        // Confirm keeps the date the picker opened with, and OK then keeps its time.
        dialogButton("datePicker", com.google.android.material.R.id.confirm_button)
        idleMain()
        dialogButton("timePicker", com.google.android.material.R.id.material_timepicker_ok_button)

        // Waits for a start date other than `later` that falls on a whole minute, e.g. a value
        // ending in 00.000 s gives time % 60000 == 0. `later` keeps the current seconds and
        // milliseconds.
        waitFor("the picked time was not saved") { stored(id)?.startDate?.let { it != later && it.time % 60_000 == 0L } == true }
        val at = stored(id)!!.startDate!!.time
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        // The alarm must fire at exactly the stored start time, to the millisecond.
        waitFor("no alarm was set for the picked time") { alarms.scheduledAlarms.any { it.triggerAtMs == at } }
    }

    @Test
    fun aPassedRepeatingReminderMovesToTheNextTimeAndCountsDown() {
        val passed = Calendar.getInstance().apply { add(Calendar.DATE, -3) }.time
        // "1day!3times" repeats every 1 day with 3 times left, and its start already lies 3 days
        // in the past.
        val id = insert(task("Water plants", startDate = passed, repeat = "1day!3times"))
        val sheet = openTask(id)
        val card = sheet.view<View>(R.id.time_passed_card)
        assertEquals(View.VISIBLE, card.visibility)

        // Tapping the passed card moves the start to the next time; after saving, the count goes
        // from 3 to 2 and the start lies in the future.
        card.performClick()
        sheet.save()

        waitFor("the repeat did not count down") { stored(id)?.repeat == "1day!2times" }
        assertTrue(stored(id)!!.startDate!!.after(Date()))
    }

    @Test
    fun deletingFromTheMenuRemovesTheTask() {
        val id = insert(task("Old task"))
        val sheet = openTask(id)

        // The menu action asks for confirmation, and its positive button deletes the task.
        sheet.view<MaterialToolbar>(R.id.add_task_toolbar).menu.performIdentifierAction(R.id.menu_delete_main, 0)
        idleMain()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor("the task was not deleted") { stored(id) == null }
    }

    /** Opens the option sheet behind [tooltip] and taps its row [position] (in [list], on [target]). */
    private fun AddTaskFragment.pickInSheet(tooltip: Int, list: Int, position: Int, target: Int) {
        view<View>(tooltip).performClick()
        lateinit var rows: RecyclerView
        // A tap before the sheet has loaded the task's current choice would be undone by that load.
        waitFor("the option sheet did not load its rows") {
            // The newest fragment in the nav host's child manager is the option sheet that the
            // tooltip just opened.
            val option = host().childFragmentManager.fragments.last()
            option.view?.findViewById<RecyclerView>(list)?.takeIf { it.adapter!!.itemCount > position }?.also { rows = it } != null
                && option.lifecycleScope.coroutineContext.job.children.none()
        }
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        rows.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(target).performClick()
        // The sheet closes itself after the tap, which returns the destination to the task sheet.
        waitFor("the option sheet did not close") { nav().currentDestination?.id == R.id.addTaskFragment }
    }

    @Test
    fun prioritySheetStatusSheetAndColourSheetSetTheTask() {
        val id = insert(task("Report"))
        val sheet = openTask(id)

        // Each choice is on the task sheet before the next sheet opens, as a user sees it there.
        sheet.pickInSheet(R.id.tooltip_priority, R.id.priority_list, 1, R.id.option_item_container)
        waitFor("the sheet did not take the priority") { sheet.selectedPriority == TaskPriority.HIGH }
        sheet.pickInSheet(R.id.tooltip_status, R.id.status_list, 2, R.id.option_item_container)
        waitFor("the sheet did not take the status") { sheet.selectedStatus == TaskStatus.DONE }
        sheet.pickInSheet(R.id.tooltip_color, R.id.color_list, 3, R.id.tag_color)
        waitFor("the sheet did not take the colour") { sheet.selectedBackground == BgColor.YELLOW }
        // The sheet's priority label follows the choice before anything is saved.
        assertEquals(activity.getString(R.string.priority_high), sheet.view<TextView>(R.id.add_task_priority_text).text)
        sheet.save()

        waitFor("the colour was not saved") { stored(id)?.bgColor == BgColor.YELLOW }
        assertEquals(TaskPriority.HIGH, stored(id)!!.priority)
        assertEquals(TaskStatus.DONE, stored(id)!!.status)
    }

    /** Taps row [position] of the sheet's reminder list (time, repeat, duration: those set). */
    private fun AddTaskFragment.tapReminderRow(position: Int) {
        shadowOf(requireActivity().application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Only rows for values the task has are listed: the duration test's task has only a
        // duration, so it is row 0; the repeat test's task has a time and a repeat, so the repeat
        // is row 1.
        val rows = view<RecyclerView>(R.id.add_task_reminder_list)
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        rows.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.simple_item_container).performClick()
        idleMain()
    }

    @Test
    fun repeatIsChangedInTheRepeatingDialog() {
        // Paid, so the repeat row opens its dialog and not the premium offer that the last test
        // reaches when unpaid.
        MakePurchaseViewModel.isPurchased = true
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }.time
        val id = insert(task("Gym", startDate = tomorrow, repeat = "1day!never"))
        openTask(id).tapReminderRow(1)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Every "2" with the unit unchanged is stored as "2day!never".
        dialog.findViewById<EditText>(R.id.repeating_every_edit_text)!!.setText("2")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor("the repeat was not saved") { stored(id)?.repeat == "2day!never" }
    }

    @Test
    fun durationIsChangedInTheDurationPicker() {
        MakePurchaseViewModel.isPurchased = true
        val id = insert(task("Run").copy(duration = 1800))
        openTask(id).tapReminderRow(0)

        val dialog = ShadowDialog.getLatestDialog() as DurationPickerDialog
        // The dialog's custom container holds the DurationPicker as its first child. One hour and
        // 30 minutes is stored as 5400 seconds, up from 1800.
        dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0).let { it as DurationPicker }
            .apply { hours = 1; minutes = 30 }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor("the duration was not saved") { stored(id)?.duration == 5400 }
    }

    @Test
    fun collaboratorsAreInvitedAndRemovedOnTheServer() {
        MakePurchaseViewModel.isPurchased = true
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The signed-in user's ID token is put into NetworkManager before the collaborate dialog
        // uses the server.
        NetworkManager.token = FirebaseAuth.getInstance().currentUser!!.getIdToken(false).result.token!!
        // Server task 50 and the local row (serverId 50) both list bob in the "[email!taskId]"
        // form.
        server.tasks[50] = BackendServer.ServerTask(50, uid, mutableMapOf("collaborator_id" to "[bob@example.org!50]"))
        val id = insert(task("Party", serverId = 50, collaborators = "[bob@example.org!50]"))
        openTask(id).view<MaterialToolbar>(R.id.add_task_toolbar).menu.performIdentifierAction(R.id.menu_collaborate_main, 0)
        idleMain()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (dialog.findViewById<ChipGroup>(R.id.i_flex_box)!!.getChildAt(0) as Chip).performCloseIconClick()
        dialog.findViewById<TextInputLayout>(R.id.i_input_v)!!.editText!!.setText("carol@example.org")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The server's invites are read while holding the server's monitor. Carol's invite must
        // name exactly task 50.
        waitFor("carol was not invited") { synchronized(server) { server.invites.any { it.email == "carol@example.org" && it.taskIds == listOf(50) } } }
        waitFor("bob was not removed from the task") { stored(id)?.collaboratorId == null }
        assertNull(synchronized(server) { server.tasks[50]!!.fields["collaborator_id"] })
    }

    @Test
    fun premiumFeaturesLeadToThePremiumOfferWhenUnpaid() {
        val id = insert(task("Focus on me"))
        val sheet = openTask(id)

        sheet.view<MaterialToolbar>(R.id.add_task_toolbar).menu.performIdentifierAction(R.id.menu_focus_main, 0)
        // Unpaid, the focus action leads to the premium offer, and the task row stays stored.
        waitFor("the premium offer did not open") { nav().currentDestination?.id == R.id.premiumDialog }
        assertFalse(stored(id) == null)
    }
}
