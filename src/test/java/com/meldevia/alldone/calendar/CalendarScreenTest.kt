/*
 * Opens MainActivity as a signed-in user and drives the real CalendarFragment through its day
 * strip, 3-day WeekView and month pages. Tests insert dated tasks into Room and set the stored
 * calendar mode before launch. open() then moves to the calendar tab and waits until the fragment
 * has loaded those tasks. Taps, long presses, menu actions and dialog buttons go through the
 * views, and results are read from the nav back stack, the preferences and Room. The premium flag
 * is a shared static, so it is reset after each test.
 */
package com.meldevia.alldone.calendar

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.SystemClock
import android.provider.CalendarContract
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.DialogFragmentNavigator
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.MainActivity
import com.meldevia.alldone.R
import com.meldevia.alldone.closeApp
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.idleMain
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.offMain
import com.meldevia.alldone.openApp
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.ui.calendar.CalendarFragment
import com.meldevia.alldone.ui.calendar.DateUtils
import com.meldevia.alldone.ui.calendar.dayView.SingleRowCalendar
import com.meldevia.alldone.ui.calendar.monthView.MonthViewWrapper
import com.meldevia.alldone.ui.calendar.weekView.WeekView
import com.meldevia.alldone.ui.deleted.DeletedAdapter
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import com.meldevia.alldone.util.LastOpenedItemHelper
import com.meldevia.alldone.waitFor
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar
import java.util.Date

/**
 * The calendar screen as a signed-in user opens it from the bottom bar: MainActivity, its nav
 * graph and the real CalendarFragment with its day, 3-day and month views.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarScreenTest {

    /**
     * Getters, so each use builds a new repository or preferences object over the current database
     * and application.
     */
    private val repository get() = TaskRepository(DatabaseManager.provideTaskDao())
    private val prefs get() = UserPreferencesRepository(RuntimeEnvironment.getApplication())
    /**
     * Set by open(); any helper that reads views needs open() to have run first.
     */
    private lateinit var activity: FragmentActivity

    @Before
    fun signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ada@example.org", "secret1")
        // Set before the app opens, so the flag is already true when the activity starts.
        LastOpenedItemHelper.annoyingPopupOpened = true
        // Granted up front, so the notification permission check passes when the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun unpaid() {
        closeApp()
        MakePurchaseViewModel.isPurchased = false
    }

    /**
     * Today plus offset days at hour:00:00.000; zeroing seconds and millis lets task dates be
     * compared with equals, as the import test does.
     */
    private fun day(offset: Int, hour: Int = 10): Date = Calendar.getInstance().apply {
        add(Calendar.DATE, offset)
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.time

    private fun task(title: String, date: Date?) = Task(
        userId = "", title = title, task = null, startDate = date, lastUpdated = null, groups = null,
        repeat = null, status = null, priority = null, bgColor = null, latitude = null, longitude = null,
        distance = null, imageUrl = null, voiceUrl = null, duration = null, collaboratorId = null
    )

    /**
     * The mode is stored before launch so the fragment starts in it. Returned ids follow the order
     * of the tasks passed. The second wait only counts dated tasks: three tasks with one undated
     * means waiting for two.
     */
    private fun open(mode: Int = 0, vararg tasks: Task): List<Int> {
        val ids = offMain {
            prefs.setCalendarMode(mode)
            tasks.map { repository.insertOrReplace(it)!!.toInt() }
        }
        activity = openApp().get()
        idleMain()
        activity.findViewById<BottomNavigationView>(R.id.bottom_app_bar).selectedItemId = R.id.bottom_calendar
        waitFor("the calendar did not open") { nav().currentDestination?.id == R.id.calendarFragment && fragment()?.view != null }
        // listOfTasks is compared with the number of dated tasks; the undated one is not expected
        // there.
        waitFor("the calendar did not load the dated tasks") { fragment()!!.listOfTasks.size == tasks.count { it.startDate != null } }
        // The add-task screen belongs to another part of the app; these tests check what the
        // calendar hands it, so its destination holds a plain fragment here.
        when (val addTask = nav().graph.findNode(R.id.addTaskFragment)) {
            is DialogFragmentNavigator.Destination -> addTask.setClassName(DialogFragment::class.java.name)
            is FragmentNavigator.Destination -> addTask.setClassName(Fragment::class.java.name)
        }
        return ids
    }

    private fun nav(): NavController =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    /**
     * as? answers null while another destination is primary, so the waits can poll it safely.
     */
    private fun fragment() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment as? CalendarFragment

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    /**
     * The daily list's adapter is read as a DeletedAdapter for its items.
     */
    private fun dailyTitles() = (view<RecyclerView>(R.id.calendar_list).adapter as DeletedAdapter).items.map { it.title }

    /**
     * Runs the toolbar item's action as if it were picked, then lets the main looper settle.
     */
    private fun menu(id: Int) {
        activity.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.calendar_toolbar)
            .menu.performIdentifierAction(id, 0)
        idleMain()
    }

    /**
     * Presses the positive button of the latest dialog, which must be an AlertDialog.
     */
    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
    }

    /**
     * Down and up share one downTime, with the looper advanced by holdMillis between them. The
     * tests use 10 ms for a tap and 700 ms for a long press, then allow 400 ms for delayed
     * handlers.
     */
    private fun touch(view: View, x: Float, y: Float, holdMillis: Long) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        idleMain(Duration.ofMillis(holdMillis))
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idleMain(Duration.ofMillis(400))
    }

    @Test
    fun dayStripListsTheSelectedDaysTasks() {
        open(0, task("today's", day(0)), task("tomorrow's", day(1)), task("undated", null))
        waitFor("today's task is not listed") { dailyTitles() == listOf("today's") }

        val strip = view<SingleRowCalendar>(R.id.main_single_row_calendar)
        // Adapter position 8 is the day after today, which the today-button test pins at 7.
        strip.findViewHolderForAdapterPosition(8)!!.itemView.performClick()
        waitFor("tomorrow's task is not listed") { dailyTitles() == listOf("tomorrow's") }
        assertEquals(DateUtils.getCalendarFormat(day(1)), view<TextView>(R.id.calendar_date_text).text.toString())
    }

    @Test
    fun todayButtonGoesBackToToday() {
        open(0, task("today's", day(0)))
        // Position 10 is three days ahead, which has no task.
        view<SingleRowCalendar>(R.id.main_single_row_calendar).select(10)
        waitFor("the picked day's list is not empty") { dailyTitles().isEmpty() }

        view<View>(R.id.btn_today).performClick()
        waitFor("today's task is not listed again") { dailyTitles() == listOf("today's") }
        assertEquals(7, view<SingleRowCalendar>(R.id.main_single_row_calendar).selectedPosition)
    }

    @Test
    fun newTaskStartsOnTheSelectedDay() {
        open(0)
        // Position 9 is two days after today, hence day(2) below.
        view<SingleRowCalendar>(R.id.main_single_row_calendar).select(9)
        idleMain()

        view<View>(R.id.create_button_calendar).performClick()
        waitFor("the new task did not open") { nav().currentDestination?.id == R.id.addTaskFragment }
        val reminder = nav().currentBackStackEntry!!.arguments!!.getString("reminderDate")!!
        // The argument is read in Date.toString's layout, parsed in the US locale.
        val picked = Calendar.getInstance().apply { time = java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", java.util.Locale.US).parse(reminder)!! }
        val expected = Calendar.getInstance().apply { time = day(2) }
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), picked.get(Calendar.DAY_OF_YEAR))
        // The chosen day's time carries zero seconds.
        assertEquals(0, picked.get(Calendar.SECOND))
    }

    @Test
    fun threeDaysAndMonthNeedPremium() {
        open(0)
        menu(R.id.menu_3_days)
        waitFor("the premium offer did not open") { nav().currentDestination?.id == R.id.premiumDialog }
        // Without a purchase, the mode stays 0 and the week view stays hidden.
        assertEquals(0, offMain { prefs.calendarMode.first() })
        assertEquals(View.GONE, view<View>(R.id.week_view).visibility)
    }

    @Test
    fun weekViewTapEditsAndLongPressDeletes() {
        // Set before open(), so the calendar starts as a paying user.
        MakePurchaseViewModel.isPurchased = true
        val ids = open(0, task("meeting", day(0, 9)), task("gym", day(1, 18)))
        menu(R.id.menu_3_days)
        waitFor("the 3-day view is not shown") { view<View>(R.id.week_view).visibility == View.VISIBLE }
        // Mode 1 is stored for the 3-day view.
        assertEquals(1, offMain { prefs.calendarMode.first() })

        val week = view<WeekView>(R.id.week_view)
        waitFor("the 3-day view does not show both tasks") { week.eventRects().size == 2 }
        val (rect, event) = week.eventRects().first { it.second.name == "meeting" }
        // Touches two pixels inside the event's top edge, so the hit falls on that event.
        touch(week, rect.centerX(), rect.top + 2, 10)
        waitFor("the tapped task did not open") { nav().currentDestination?.id == R.id.addTaskFragment }
        assertEquals(event.id.toString(), nav().currentBackStackEntry!!.arguments!!.getString("taskId"))
        // Coming back rebuilds the fragment's views, so the week view is looked up again below.
        nav().popBackStack()
        waitFor("the 3-day view is not shown again") { fragment()?.view != null && view<View>(R.id.week_view).visibility == View.VISIBLE }

        val week2 = view<WeekView>(R.id.week_view)
        waitFor("the 3-day view does not show both tasks again") { week2.eventRects().size == 2 }
        val gym = week2.eventRects().first { it.second.name == "gym" }.first
        // Held for 700 ms, so it is read as a long press, which offers the delete dialog.
        touch(week2, gym.centerX(), gym.top + 2, 700)
        confirmDialog()
        waitFor("the long-pressed task was not deleted") { offMain { repository.getTask(ids[1]).first() } == null }
        // the deleter records the task in the trash after the delete
        waitFor("the deleted task is not in the trash") { offMain { prefs.getDeletedTasks().first() }.lastOrNull()?.title == "gym" }
    }

    @Test
    fun monthViewTapSelectsADayAndLongPressListsItsTasksForDeletion() {
        MakePurchaseViewModel.isPurchased = true
        // Mode 2 opens the month pages.
        open(2, task("dentist", day(0)), task("later", day(1)))
        waitFor("the month view is not shown") { view<View>(R.id.calendar_monthly).visibility == View.VISIBLE }
        val pager = view<ViewPager2>(R.id.calendar_monthly)
        // A ViewPager2's first child is its inner RecyclerView; the current page's holder holds
        // the shown month.
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
        val wrapper = page.findViewById<MonthViewWrapper>(R.id.calendar_monthly)
        val first = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
        // Today's cell is the 1st's offset from the week start plus the day of month minus one.
        // For example, a month whose 1st is a Wednesday with Sunday weeks gives (4 − 1 + 7) % 7 =
        // 3, so the 10th is cell 12.
        val todayCell = (first.get(Calendar.DAY_OF_WEEK) - first.firstDayOfWeek + 7) % 7 + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1
        // child 0 is the MonthView, the clickable days follow it
        waitFor("the month has no day cells") { wrapper.childCount == 43 }

        // Child 0 is the MonthView, so cell n is child 1 + n; this clicks tomorrow's cell, at most
        // cell 37, which still lies within the 42 cells.
        wrapper.getChildAt(1 + todayCell + 1).performClick()
        idleMain()
        assertEquals(DateUtils.getCalendarFormat(day(1)), view<TextView>(R.id.calendar_date_text).text.toString())

        // A long press on today's cell opens the sheet with only today's task.
        wrapper.getChildAt(1 + todayCell).performLongClick()
        waitFor("the day's tasks sheet did not open") { fragment()!!.monthTasksBottomSheetBehavior.state == BottomSheetBehavior.STATE_HALF_EXPANDED }
        assertEquals(listOf("dentist"), fragment()!!.monthlyLongClickTasksAdapter.items.map { it.title })

        // A long press on the sheet's first task card, then confirming, deletes it.
        view<RecyclerView>(R.id.list_of_calendar_tasks).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<View>(R.id.task_card).performLongClick()
        idleMain()
        confirmDialog()
        waitFor("the deleted task was not kept among the deleted tasks") {
            offMain { prefs.getDeletedTasks().first() }.any { it.title == "dentist" }
        }
    }

    @Test
    fun deviceCalendarEventsAreImportedAsTasks() {
        MakePurchaseViewModel.isPurchased = true
        // Registers DeviceCalendar as the calendar provider authority, so the app's queries reach
        // it.
        Robolectric.setupContentProvider(DeviceCalendar::class.java, CalendarContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR)
        open(0)

        menu(R.id.calendar_sync)
        waitFor("the import is not offered") { ShadowDialog.getLatestDialog()?.isShowing == true }
        confirmDialog()
        // Waits on id 42, the event id the provider answers, which becomes the task's id.
        waitFor("the calendar event was not imported") { offMain { repository.getTask(42).first() } != null }
        val task = offMain { repository.getTask(42).first() }!!
        assertEquals("Standup", task.title)
        assertEquals("Personal", task.groups)
        // The start equals day(3), since the event is at 10:00 with zero seconds and millis.
        assertEquals(day(3), task.startDate)
    }

    /** The device's calendar provider: one account with one calendar holding one event in three days. */
    class DeviceCalendar : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            // The cursor's columns are the asked projection, so each row's values must follow that
            // projection's order.
            val cursor = MatrixCursor(projection)
            // The calendars query answers one calendar, with id 7.
            if (uri.pathSegments.first() == "calendars") {
                cursor.addRow(arrayOf<Any?>(7L, "ada@example.org", "Work", "ada@example.org"))
            } else if (args?.contains("7") == true) {
                // Instance URIs end with the begin and end millis, as segments 2 and 3.
                val begin = uri.pathSegments[2].toLong()
                val end = uri.pathSegments[3].toLong()
                val start = Calendar.getInstance().apply { time = Date(); add(Calendar.DATE, 3); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
                // The event is only returned when its start lies in the asked range.
                if (start in begin..end) cursor.addRow(arrayOf<Any?>(42L, start, "Standup", "daily", "ada@example.org", null))
            }
            return cursor
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
