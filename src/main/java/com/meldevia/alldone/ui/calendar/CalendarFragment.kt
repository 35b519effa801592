/*
 * Hosts the calendar screen, which shows the user's tasks in one of three modes kept in user
 * preferences: a single-row day picker with a task list, a three-day week grid, or a pager of
 * months. Tasks arrive from the view model's allTasks flow into listOfTasks, and
 * updateAllCalendarViewsList refilters the daily list and pushes the tasks to the week grid and
 * the month adapter. selectedDate is the state the modes share: day selection, week clicks, month
 * paging and the today button write it, and the daily filter and the create button read it. Weekly
 * mode, monthly mode and calendar import need a purchase; otherwise the premium dialog opens.
 */
package com.meldevia.alldone.ui.calendar

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.MenuCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.extensions.getPx
import com.meldevia.alldone.extensions.message
import com.meldevia.alldone.extensions.negativeButton
import com.meldevia.alldone.extensions.positiveButton
import com.meldevia.alldone.extensions.removeTicksFromString
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.extensions.setStyleBold
import com.meldevia.alldone.extensions.setStyleNormal
import com.meldevia.alldone.extensions.title
import com.meldevia.alldone.extensions.vibrate
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.service.BusManager
import com.meldevia.alldone.ui.calendar.dayView.CalendarChangesObserver
import com.meldevia.alldone.ui.calendar.dayView.CalendarSelectionManager
import com.meldevia.alldone.ui.calendar.dayView.CalendarViewManager
import com.meldevia.alldone.ui.calendar.dayView.SingleRowCalendar
import com.meldevia.alldone.ui.calendar.dayView.SingleRowCalendarAdapter
import com.meldevia.alldone.ui.calendar.monthView.MonthViewPagerAdapter
import com.meldevia.alldone.ui.calendar.monthView.PREFILLED_MONTHS
import com.meldevia.alldone.ui.calendar.weekView.MonthLoader
import com.meldevia.alldone.ui.calendar.weekView.WeekView
import com.meldevia.alldone.ui.calendar.weekView.WeekViewEvent
import com.meldevia.alldone.ui.deleted.DeletedAdapter
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import com.meldevia.alldone.util.TranslationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull
import timber.log.Timber
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Values stored as the calendar mode preference; CALENDAR_VIEW_DAILY is the value kept for users
 * without a purchase.
 */
const val CALENDAR_VIEW_DAILY = 0
const val CALENDAR_VIEW_WEEKLY = 1
const val CALENDAR_VIEW_MONTHLY = 2

/**
 * Views are bound in onViewCreated, so the lateinit view fields can be used only from then until
 * onDestroyView.
 */
class CalendarFragment : Fragment() {

    private val firebaseAuth by lazy { FirebaseAuth.getInstance() }

    /**
     * Created on first use from the activity; it supplies the calendar accounts and the event
     * reads during import.
     */
    private val calendarManager by lazy { CalendarSyncManager(requireActivity()) }
    /**
     * Used only in onViewCreated to read the current month into currentMonth.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Holds every task from the view model; each view mode filters this list rather than querying
     * the repository itself.
     */
    val listOfTasks: MutableList<Task> = ArrayList()
    private lateinit var appbar: AppBarLayout
    private lateinit var calendarPermissions: ActivityResultLauncher<String>
    private lateinit var notificationsPermission: ActivityResultLauncher<String>
    private lateinit var toolbar: MaterialToolbar
    lateinit var mainViewModel: MainViewModel
    private lateinit var premiumRepository: MakePurchaseViewModel
    /**
     * Stays false until the purchase check in onViewCreated finishes, so mode or sync taps before
     * then open the premium dialog.
     */
    private var isPurchased: Boolean = false
    /**
     * The destination id that listener saw last, used to detect a return from the add-task screen.
     */
    private var prevNavigationId: Int? = null
    private lateinit var collapsibleCalendar: SingleRowCalendar
    private lateinit var dailyTasksList: RecyclerView
    lateinit var dateText: TextView
    lateinit var btnToday: AppCompatTextView
    private lateinit var emptyLayout: LinearLayout
    lateinit var emptyImage: AppCompatImageView
    private lateinit var createButton: FloatingActionButton

    lateinit var weekView: WeekView
    private lateinit var scrollView: ScrollView

    private lateinit var monthViewPager: ViewPager2
    private var monthAdapter: MonthViewPagerAdapter? = null

    private var currentMonth: Int = 0
    /**
     * The day the screen points at; it is null only until setupCalendarView or
     * updateAllCalendarViewsList assigns it.
     */
    var selectedDate: Date? = null

    private lateinit var monthTasksBottomSheet: FrameLayout
    lateinit var monthTasksBottomSheetBehavior: BottomSheetBehavior<FrameLayout>
    private lateinit var listOfFocusTasks: RecyclerView
    lateinit var monthlyLongClickTasksAdapter: DeletedAdapter

    internal val userPreferences by lazy {
        UserPreferencesRepository(
            this@CalendarFragment.requireContext()
        )
    }
    private val repository by lazy { TaskRepository() }
    /**
     * Theme flags read by applyThemeColorsToViews and the day item binder, and set by
     * updateColorsByTheme; every check tests yellow before green.
     */
    var isYellow: Boolean = false
    var isGreen: Boolean = false
    private var isAmPm: Boolean = false

    /**
     * Builds the adapter for the month bottom sheet list from list and wires its clicks. Theme and
     * time-format flags are copied onto the adapter later, in a coroutine, each defaulting to
     * false when its flow yields nothing.
     */
    internal fun initMonthlyLongClick(list: List<Task>) {
        monthlyLongClickTasksAdapter = DeletedAdapter(list)
        lifecycleScope.launch(Dispatchers.Main) {
            monthlyLongClickTasksAdapter.isYellow = userPreferences.getIsYellowMode().firstOrNull() ?: false
            monthlyLongClickTasksAdapter.isGreen = userPreferences.getIsGreenMode().firstOrNull() ?: false
            monthlyLongClickTasksAdapter.isAmPm = userPreferences.isAmPm().firstOrNull() ?: false
        }

        listOfFocusTasks.layoutManager = LinearLayoutManager(requireContext())

        monthlyLongClickTasksAdapter.listener = object : DeletedAdapter.Listener {
            override fun onTaskClicked(task: Task, position: Int) {
                findNavController().safeNavigate(CalendarFragmentDirections.actionCalendarFragmentToAddTaskFragment(task.id.toString()))
            }

            override fun onLongClicked(task: Task, selectItems: ArrayList<Int>) {
                MaterialAlertDialogBuilder(requireContext(), R.style.DeleteDialogTheme).apply {
                    title(getString(R.string.alert_title_delete))
                    message("")

                    positiveButton(getString(R.string.delete)) {
                        // Deletion is delegated to MonthlyLongClickHandler, invoked with the
                        // positive button code.
                        MonthlyLongClickHandler(this@CalendarFragment)(DialogInterface.BUTTON_POSITIVE)
                    }
                    negativeButton(getString(R.string.cancel))
                }.apply {
                    create().show()
                    requireActivity().vibrate()
                }
            }
        }
        listOfFocusTasks.adapter = monthlyLongClickTasksAdapter
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_calendar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initPurchase runs here, before isOwnedProduct is queried in the coroutine below.
        premiumRepository = MakePurchaseViewModel().apply {
            initPurchase(requireActivity())
        }

        lifecycleScope.launch {
            isPurchased = premiumRepository.isOwnedProduct()
            isAmPm = userPreferences.isAmPm().firstOrNull() ?: false

            if (!isPurchased) {
                // Without premium only the daily mode is allowed
                if (userPreferences.calendarMode.firstOrNull() != 0) {
                    // A null mode also counts as not daily because null != 0, so it is written as
                    // 0 as well.
                    userPreferences.setCalendarMode(0)
                    // Popping the current destination inclusively and navigating to it again
                    // recreates this fragment, which then sets up the daily mode from the stored
                    // 0.
                    findNavController().currentDestination?.id?.also { destinationId ->
                        findNavController().apply {
                            popBackStack(destinationId, true)
                            navigate(destinationId)
                        }
                    }
                }
            }
        }

        // Built from the lazy preferences and repository, so both are created at latest on this
        // access.
        mainViewModel = MainViewModel(userPreferences, repository, TranslationManager.getTranslatedMap(requireActivity()))

        toolbar = view.findViewById(R.id.calendar_toolbar)
        collapsibleCalendar = view.findViewById(R.id.main_single_row_calendar)
        dailyTasksList = view.findViewById(R.id.calendar_list)
        dateText = view.findViewById(R.id.calendar_date_text)
        btnToday = view.findViewById(R.id.btn_today)
        emptyLayout = view.findViewById(R.id.calendar_empty_layout)
        emptyImage = view.findViewById(R.id.calendar_empty)
        createButton = view.findViewById(R.id.create_button_calendar)
        weekView = view.findViewById(R.id.week_view)
        weekView.setAmPm(isAmPm)
        appbar = view.findViewById(R.id.calendar_app_bar)
        scrollView = view.findViewById(R.id.week_scroll)
        monthViewPager = view.findViewById(R.id.calendar_monthly)
        monthTasksBottomSheet = view.findViewById(R.id.standard_bottom_sheet)
        listOfFocusTasks = view.findViewById(R.id.list_of_calendar_tasks)
        monthTasksBottomSheetBehavior = BottomSheetBehavior.from(monthTasksBottomSheet)
        // Peek height is 260 dp converted to pixels by getPx, and the sheet starts hidden.
        monthTasksBottomSheetBehavior.peekHeight = getPx(260)
        monthTasksBottomSheetBehavior.halfExpandedRatio = 0.3f
        monthTasksBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

        // The graph's start destination is treated as top level; the navigation icon set below
        // then replaces the toolbar's default icon.
        val appBarConfiguration = AppBarConfiguration(findNavController().graph)

        NavigationUI.setupWithNavController(toolbar, findNavController(), appBarConfiguration)

        // Removed again in onDestroyView, since the listener touches this view's widgets.
        findNavController().addOnDestinationChangedListener(listener)

        toolbar.navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_arrow_back)

        toolbar.inflateMenu(R.menu.calendar_menu)

        toolbar.setOnMenuItemClickListener { itemSelected(it) }

        MenuCompat.setGroupDividerEnabled(toolbar.menu, true)

        // Tied to the view lifecycle, so collection of allTasks stops when the view is destroyed;
        // it starts only after updateColorsByTheme returns.
        viewLifecycleOwner.lifecycleScope.launch {
            BusManager.updateBottomBarSelection(1)

            updateColorsByTheme()

            mainViewModel.allTasks.collect(TaskListCollector(this@CalendarFragment))
        }

        // Both launchers are registered in onViewCreated, before the fragment is started, as the
        // Activity Result API requires.
        calendarPermissions = calendarPermissionResult()

        // The notifications launcher exists only on API 33 and up; createTaskWithReminder uses it
        // only under the same version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setupNotificationsPermissions()
        }

        calendar.time = Date()
        currentMonth = calendar.get(Calendar.MONTH)

        val myCalendarViewManager = initCalendarDailyViewManager()
        val myCalendarChangesObserver = initCalendarChangesObserver(view)
        val mySelectionManager = AllSelectableManager()

        collapsibleCalendar.apply {
            calendarViewManager = myCalendarViewManager
            calendarChangesObserver = myCalendarChangesObserver
            calendarSelectionManager = mySelectionManager
            futureDaysCount = 120
            pastDaysCount = 7
            init()
            // Position 7 follows the seven past days, and clickOnTodayDailyView selects the same
            // position for the today button.
            select(7)
            scrollToPosition(7)
        }

        lifecycleScope.launch {
            // With no stored mode the coroutine returns, so no view mode is set up at all.
            val calendarMode = userPreferences.calendarMode.firstOrNull() ?: return@launch
            val isYellow = userPreferences.getIsYellowMode().firstOrNull() ?: false
            val isGreen = userPreferences.getIsGreenMode().firstOrNull() ?: false

            setupCalendarView(calendarMode, isYellow, isGreen)
        }

        // Installs an empty adapter so the bottom sheet list has one before any long press fills
        // it.
        initMonthlyLongClick(emptyList())

        btnToday.clickDebounce {
            onTodayButtonClicked(collapsibleCalendar)
        }

        createButton.clickDebounce {
            createTaskWithReminder()
        }

    }

    /**
     * Resets the header and selectedDate to now, shows the chosen mode with its today color,
     * refreshes the bold menu item and hides the month bottom sheet. Example: isYellow true picks
     * colorPrimaryYellowDark even when isGreen is also true.
     */
    private fun setupCalendarView(viewMode: Int, isYellow: Boolean, isGreen: Boolean) {
        val date = Date()
        dateText.text = DateUtils.getCalendarFormat(date)
        selectedDate = date

        val color = if (isYellow) {
            R.color.colorPrimaryYellowDark
        } else if (isGreen) {
            R.color.colorPrimaryGreenDark
        } else {
            R.color.colorPrimaryDark
        }

        // Any other mode leaves the visible views as they are.
        when (viewMode) {
            CALENDAR_VIEW_DAILY -> initDailyView()
            CALENDAR_VIEW_WEEKLY -> initWeekView(listOfTasks, color)
            CALENDAR_VIEW_MONTHLY -> initMonthView(listOfTasks, color)
        }

        toolbar.menu.also(::manageMenuSpannable)

        // The sheet is hidden on every mode setup, including when the current mode is chosen
        // again.
        monthTasksBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Shows the day picker and its list, hides the grid and pager, and rebuilds the list for
     * selectedDate.
     */
    private fun initDailyView() {
        dailyTasksList.visibility = View.VISIBLE
        collapsibleCalendar.visibility = View.VISIBLE
        weekView.visibility = View.GONE
        monthViewPager.visibility = View.GONE
        updateAllCalendarViewsList()
    }

    /**
     * Shows the three-day grid and configures it completely on each call; its events come from
     * listOfTasks whenever the grid asks for a month.
     */
    private fun initWeekView(list: List<Task>, color: Int) {
        dailyTasksList.visibility = View.GONE
        collapsibleCalendar.visibility = View.GONE
        weekView.visibility = View.VISIBLE
        monthViewPager.visibility = View.GONE
        emptyLayout.visibility = View.GONE

        with(weekView) {
            numberOfVisibleDays = 3
            setTextSize(getPx(12))
            setEventTextSize(getPx(12))
            setEventCornerRadius(getPx(4))
            setAllDayEventHeight(getPx(20))
            // Both selectedDate and the grid's own selection are reset to now before the grid
            // jumps to today.
            this@CalendarFragment.selectedDate = Date()
            setSelectedDate(Date())
            goToDate(Calendar.getInstance())
            elevation = 0f

            setfont(ResourcesCompat.getFont(requireActivity(), R.font.quicksand_regular), 0)
            setfont(ResourcesCompat.getFont(requireActivity(), R.font.roboto_regular), 1)
            setEventTextColor(ContextCompat.getColor(requireActivity(), R.color.font_color))

            this.setOnEventClickListener(object : WeekView.EventClickListener {
                override fun onEventClick(event: WeekViewEvent?, eventRect: RectF?) {
                    findNavController().safeNavigate(CalendarFragmentDirections.actionCalendarFragmentToAddTaskFragment(event?.id.toString()))
                }
            })

            // Tapping a day header moves the header text and selectedDate to that day; a null time
            // is ignored.
            setOnWeekDyClickListener(object : WeekView.WeekDayClickListener {
                override fun onWeekDayClick(time: Calendar?) {
                    time?.also { cal ->
                        dateText.text = DateUtils.getCalendarFormat(cal.time)
                        this@CalendarFragment.selectedDate = cal.time
                    }
                }
            })

            setMonthChangeListener(object : MonthLoader.MonthChangeListener {
                // newMonth is compared as 1-based, so newMonth 3 matches Calendar's 0-based MARCH,
                // value 2, in year newYear. Tasks without a start date are dropped and each
                // matching task becomes one event.
                override fun onMonthChange(newYear: Int, newMonth: Int): List<WeekViewEvent> {
                    val list = mutableListOf<WeekViewEvent>()
                    val startCal = Calendar.getInstance()

                    this@CalendarFragment.listOfTasks
                            .filter { it.startDate != null }
                            .filter {
                                // One Calendar is reused for every task in the filter instead of
                                // creating one per task.
                                startCal.apply {
                                    time = it.startDate!!
                                }.let { cal ->
                                    cal.get(Calendar.MONTH) == newMonth - 1 && cal.get(Calendar.YEAR) == newYear
                                }
                            }
                            .forEach { task ->

                                val startTime = Calendar.getInstance()
                                val endTime = Calendar.getInstance()
                                startTime.time = task.startDate!!
                                endTime.time = task.startDate!!
                                // Every event lasts one hour from the task start, e.g. a task at
                                // 09:30 spans 09:30 to 10:30.
                                endTime.add(Calendar.HOUR_OF_DAY, 1)

                                // The event id is the task id, which the click and long-press
                                // handlers rely on; the title is the task title alone when the
                                // body is null or empty, and the color falls back to WHITE when
                                // bgColor is null.
                                list.add(
                                        WeekViewEvent(
                                                task.id.toLong(),
                                                startTime,
                                                endTime,
                                                title = if (task.task.isNullOrEmpty()) {
                                                    task.title
                                                } else {
                                                    "${task.title} - ${task.task?.removeTicksFromString()}"
                                                },
                                                color = ContextCompat.getColor(
                                                        this@CalendarFragment.requireActivity(),
                                                        task.bgColor?.resId ?: BgColor.WHITE.resId))
                                )
                            }

                    for (x in list) {
                        Timber.e("WKLST ${x.name} ${x.startTime}")
                    }

                    return list.toList()
                }
            })

            eventLongPressListener = object : WeekView.EventLongPressListener {
                override fun onEventLongPress(event: WeekViewEvent?, eventRect: RectF?) {
                    // A null event has nothing to delete, so no dialog is shown.
                    if (event == null) return

                    MaterialAlertDialogBuilder(requireContext(), R.style.DeleteDialogTheme).apply {
                        title(getString(R.string.alert_title_delete))
                        message("")

                        // Events are created with the task id as their id.
                        positiveButton(getString(R.string.delete)) {
                            // Deletion is delegated to EventLongPressHandler with the pressed
                            // event.
                            EventLongPressHandler(this@CalendarFragment, event)(DialogInterface.BUTTON_POSITIVE)
                        }
                        negativeButton(getString(R.string.cancel))
                    }.apply {
                        create().show()
                    }
                }
            }

            // Tapping an empty slot does the same as tapping a day header.
            emptyViewClickListener = object : WeekView.EmptyViewClickListener {
                override fun onEmptyViewClicked(time: Calendar?) {
                    time?.also { cal ->
                        dateText.text = DateUtils.getCalendarFormat(cal.time)
                        this@CalendarFragment.selectedDate = cal.time
                    }
                }
            }

            emptyViewLongPressListener = NoOpEmptyViewLongPressListener()

            scrollListener = NoOpScrollListener()

            // Today's column and header use the theme color passed in from setupCalendarView.
            setTodayBackgroundColor(ContextCompat.getColor(requireActivity(), color))
            setTodayHeaderTextColor(ContextCompat.getColor(requireActivity(), color))
            setHeaderColumnTextColor(ContextCompat.getColor(requireActivity(), R.color.font_color))
            setHeaderRowBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.colorBackground))
            setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.colorBackground))
            setHourSeparatorColor(ContextCompat.getColor(requireActivity(), R.color.grayLight))
            hourHeight = getPx(46)

            // The time column uses 12- or 24-hour labels from isAmPm, and goToHour then scrolls
            // the grid to 07:00.
            CalendarHelper.setupDateTimeInterpreter(this, this@CalendarFragment.isAmPm)
            goToHour(7.0)
        }
    }


    /**
     * Shows the month pager over the 251 month starts from getMonths and begins on the current
     * month. Each page change moves the header and selectedDate to the first day of that page's
     * month.
     */
    private fun initMonthView(list: List<Task>, color: Int) {
        dailyTasksList.visibility = View.GONE
        collapsibleCalendar.visibility = View.GONE
        weekView.visibility = View.GONE
        emptyLayout.visibility = View.GONE
        monthViewPager.visibility = View.VISIBLE

        val daysList = getMonths()

        monthAdapter = getMonthAdapter(daysList, list, ContextCompat.getColor(requireActivity(), color))

        // 251 / 2 = 125, the index of the current month in getMonths.
        val todayMonthIndex = daysList.size / 2

        with(monthViewPager) {
            // Keeps one page on each side of the visible month built.
            offscreenPageLimit = 1
            adapter = monthAdapter
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    dateText.text = DateUtils.getCalendarFormat(daysList[position])
                    this@CalendarFragment.selectedDate = daysList[position]
                }
            })
            // false jumps straight to index 125 without animating across the earlier pages.
            setCurrentItem(todayMonthIndex, false)
        }
    }


    /**
     * Rebuilds the daily list for selectedDate, defaulting it to now, then hands the whole task
     * list to the week grid and the month adapter whatever the mode, so a later mode switch shows
     * current data.
     */
    fun updateAllCalendarViewsList() {
        if (selectedDate == null) {
            selectedDate = Date()
        }

        val targetCal = Calendar.getInstance()
        val sourceCal = Calendar.getInstance()

        val list = listOfTasks
                .filter { it.startDate != null }
                .filter {
                    // Day of year and year must both match, e.g. 1 January 2024 and 1 January 2025
                    // share day 1 but differ in year and are excluded.
                    targetCal.time = it.startDate!!
                    sourceCal.time = selectedDate!!

                    targetCal.get(Calendar.DAY_OF_YEAR) == sourceCal.get(Calendar.DAY_OF_YEAR)
                            && targetCal.get(Calendar.YEAR) == sourceCal.get(Calendar.YEAR)
                }


        DeletedAdapter(list.ifEmpty { emptyList() }).apply {
            lifecycleScope.launch(Dispatchers.Main) {
                // The empty placeholder is toggled only in daily mode; the week and month setups
                // hide it themselves.
                if (userPreferences.calendarMode.firstOrNull() == CALENDAR_VIEW_DAILY) {
                    emptyLayout.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                }

                // Inside apply these names resolve to the adapter's own properties, not the
                // fragment's fields of the same name.
                isYellow = userPreferences.getIsYellowMode().firstOrNull() ?: false
                isGreen = userPreferences.getIsGreenMode().firstOrNull() ?: false
                isAmPm = userPreferences.isAmPm().firstOrNull() ?: false
            }
        }.also { adapter ->
            adapter.listener = object : DeletedAdapter.Listener {
                override fun onTaskClicked(task: Task, position: Int) {
                    findNavController().safeNavigate(CalendarFragmentDirections.actionCalendarFragmentToAddTaskFragment(task.id.toString()))
                }

                override fun onLongClicked(task: Task, selectItems: ArrayList<Int>) {
                    MaterialAlertDialogBuilder(requireContext(), R.style.DeleteDialogTheme).apply {
                        title(getString(R.string.alert_title_delete))
                        message("")

                        positiveButton(getString(R.string.delete)) {
                            // Deletion is delegated to SelectedTasksHandler, which is given this
                            // adapter.
                            SelectedTasksHandler(this@CalendarFragment, adapter)(DialogInterface.BUTTON_POSITIVE)
                        }
                        negativeButton(getString(R.string.cancel))
                    }.apply {
                        create().show()
                    }
                }
            }

            dailyTasksList.layoutManager = LinearLayoutManager(requireContext())
            dailyTasksList.adapter = adapter
        }

        // Both other views receive the full task list, not the day's filtered one.
        weekView.notifyDatasetChanged()
        monthAdapter?.updateTasks(listOfTasks)
    }

    /**
     * On API 33 and up without the notification permission it requests it and stops; a grant
     * continues in addNewTaskWithReminder. Otherwise selectedDate is moved to a reminder time on
     * the same day and passed to the add-task screen as Date.toString text, or as null when no
     * date is selected.
     */
    private fun createTaskWithReminder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED) {

            launchNotificationsPermission()
            return
        } else {

            selectedDate?.run {
                val cal = Calendar.getInstance().apply {
                    // Hour and minute are read before time is replaced, so they come from the
                    // clock, not from the selected date; e.g. selected 10 May while it is 09:12
                    // now gives 10 May 10:00.
                    val nowHour = this[Calendar.HOUR_OF_DAY]
                    val nowMinute = this[Calendar.MINUTE]
                    time = this@run

                    setReminderTimeSmartly(this, nowHour, nowMinute)
                }
                selectedDate = cal.time
            }

            PlannduAnalytics.log("Calendar", "create_task_cal")
            findNavController().safeNavigate(CalendarFragmentDirections.actionCalendarFragmentToAddTaskFragment(reminderDate = selectedDate?.toString()))
        }
    }


    /**
     * Bolds the title of the menu item for the stored mode and sets the other two to normal style;
     * a null mode counts as daily, and any other value leaves the titles unchanged.
     */
    private fun manageMenuSpannable(menu: Menu) {
        val menuDaily = menu.findItem(R.id.menu_daily)
        val menu3Days = menu.findItem(R.id.menu_3_days)
        val menuMonthly = menu.findItem(R.id.menu_monthly)

        lifecycleScope.launch {
            when (userPreferences.calendarMode.firstOrNull() ?: CALENDAR_VIEW_DAILY) {
                CALENDAR_VIEW_DAILY -> {
                    menuDaily.title = menuDaily.setMenuItemBold(true)
                    menu3Days.title = menu3Days.setMenuItemBold(false)
                    menuMonthly.title = menuMonthly.setMenuItemBold(false)
                }

                CALENDAR_VIEW_WEEKLY -> {
                    menuDaily.title = menuDaily.setMenuItemBold(false)
                    menu3Days.title = menu3Days.setMenuItemBold(true)
                    menuMonthly.title = menuMonthly.setMenuItemBold(false)
                }

                CALENDAR_VIEW_MONTHLY -> {
                    menuDaily.title = menuDaily.setMenuItemBold(false)
                    menu3Days.title = menu3Days.setMenuItemBold(false)
                    menuMonthly.title = menuMonthly.setMenuItemBold(true)
                }
            }
        }
    }

    /**
     * Reads the events in the given range for the account and calendars and inserts each as a
     * Personal task with a WHITE background, the event id converted to Int as task id, and
     * event.date plus the current time as its dates. Each insert runs in its own IO coroutine and
     * is skipped when no user is signed in; the returned count is of events read, whether or not
     * the inserts have finished.
     */
    fun addTasksFromCalendar(
            account: String,
            calendarIdList: List<String>,
            from: Date,
            to: Date
    ): Int {

        val newEvents = calendarManager.showEventsByDate(account, calendarIdList, from, to)

        newEvents.forEach { event ->
            lifecycleScope.launch(Dispatchers.IO) {
                val userId = firebaseAuth.currentUser?.uid ?: return@launch
                mainViewModel.insertOrReplace(
                        Task(
                                event.id.toInt(),
                                null,
                                userId,
                                event.title,
                                event.description,
                                event.date,
                                Date(),
                                "Personal",
                                null,
                                null,
                                null,
                                BgColor.WHITE,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null
                        )
                )
            }
        }

        return newEvents.size
    }

    /**
     * Only the sync item returns true; the mode items launch their work and then fall through to
     * false.
     */
    private fun itemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.calendar_sync -> {
                PlannduAnalytics.log("Calendar", "sync_cal")
                lifecycleScope.launch {

                    // READ_CALENDAR is requested only with a purchase, and the result continues in
                    // calendarPermissionResult.
                    if (isPurchased) {
                        calendarPermissions.launch(Manifest.permission.READ_CALENDAR)
                    } else {
                        findNavController().safeNavigate(CalendarFragmentDirections.actionCalendarFragmentToPremiumDialog())
                    }
                }

                return true
            }
            R.id.menu_daily -> {
                PlannduAnalytics.log("Calendar", "daily_cal")
                lifecycleScope.launch {
                    userPreferences.setCalendarMode(CALENDAR_VIEW_DAILY)
                    // The daily item reuses the fragment's theme fields, while the weekly and
                    // monthly items read the flags again from preferences.
                    setupCalendarView(CALENDAR_VIEW_DAILY, isYellow, isGreen)
                    requireActivity().invalidateOptionsMenu()
                }
            }
            R.id.menu_3_days -> {
                lifecycleScope.launch {
                    if (isPurchased) {
                        PlannduAnalytics.log("Calendar", "weekly_cal")
                        val isYellow = userPreferences.getIsYellowMode().firstOrNull() ?: false
                        val isGreen = userPreferences.getIsGreenMode().firstOrNull() ?: false
                        // 1 and 2 are the values of CALENDAR_VIEW_WEEKLY and
                        // CALENDAR_VIEW_MONTHLY.
                        userPreferences.setCalendarMode(1)
                        setupCalendarView(1, isYellow, isGreen)
                        requireActivity().invalidateOptionsMenu()
                    } else {
                        PlannduAnalytics.log("Calendar", "ad_weekly_cal")
                        findNavController().safeNavigate(CalendarFragmentDirections.actionCalendarFragmentToPremiumDialog())
                    }
                }
            }
            R.id.menu_monthly -> {
                lifecycleScope.launch {
                    if (isPurchased) {
                        PlannduAnalytics.log("Calendar", "monthly_cal")
                        userPreferences.setCalendarMode(2)
                        val isYellow = userPreferences.getIsYellowMode().firstOrNull() ?: false
                        val isGreen = userPreferences.getIsGreenMode().firstOrNull() ?: false
                        setupCalendarView(2, isYellow, isGreen)
                        requireActivity().invalidateOptionsMenu()
                    } else {
                        PlannduAnalytics.log("Calendar", "ad_monthly_cal")
                        findNavController().safeNavigate(CalendarFragmentDirections.actionCalendarFragmentToPremiumDialog())
                    }
                }
            }
        }
        return false
    }

    private fun launchNotificationsPermission() {
        val isPermissionRationaleRequired =
                shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)

        if (isPermissionRationaleRequired) {
            notificationsPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            notificationsPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Runs after the notification permission is granted: the same reminder-time step as
     * createTaskWithReminder, but it navigates only when selectedDate is set, and it logs no
     * analytics event.
     */
    private fun addNewTaskWithReminder() {
        selectedDate?.also {
            val cal = Calendar.getInstance().apply {
                val nowHour = this[Calendar.HOUR_OF_DAY]
                val nowMinute = this[Calendar.MINUTE]
                time = it
                setReminderTimeSmartly(this, nowHour, nowMinute)
            }

            selectedDate = cal.time


            findNavController().safeNavigate(CalendarFragmentDirections.actionCalendarFragmentToAddTaskFragment(reminderDate = selectedDate?.toString()))
        }
    }

    /**
     * Moves the reminder to the next full hour on the given day, e.g. 14:37 becomes 15:00. From
     * 23:00 on there is no next hour that day, so the hour is kept and three minutes are added,
     * e.g. 23:50 becomes 23:53, and at most 23:59, so the reminder stays on the given day.
     */
    private fun setReminderTimeSmartly(cal: Calendar, nowHour: Int, nowMinute: Int) {
        cal.apply {

            set(Calendar.HOUR_OF_DAY, if (nowHour < 23) nowHour + 1 else nowHour)
            set(Calendar.MINUTE, if (nowHour < 23) 0 else minOf(nowMinute + 3, 59))
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }

    //region CALENDAR INITS
    private fun initCalendarChangesObserver(view: View): CalendarChangesObserver {
        // Keeps the header, selectedDate and daily list in step with the day picker, then calls
        // the interface's default handler.
        return object : CalendarChangesObserver {
            override fun whenSelectionChanged(isSelected: Boolean, position: Int, date: Date) {
                dateText.text = DateUtils.getCalendarFormat(date)
                selectedDate = date
                updateAllCalendarViewsList()

                super.whenSelectionChanged(isSelected, position, date)
            }
        }
    }

    /**
     * Counts the tasks whose start falls on the same calendar day as cal; the count picks the day
     * item layout.
     */
    private fun currentDayItems(cal: Calendar) = runBlocking {
        listOfTasks.count { task -> task.startDate?.let { isSameDay(it, cal.time) } ?: false }
    }


    private fun initCalendarDailyViewManager(): CalendarViewManager = object : CalendarViewManager {
        // Example: an unselected day with two tasks gets second_special_calendar_item, and one
        // with five tasks gets third_special_calendar_item.
        override fun setCalendarViewResourceId(position: Int, date: Date, isSelected: Boolean): Int {
            val cal = Calendar.getInstance()

            cal.time = date

            return CalendarHelper.getCalendarLayout(isSelected, currentDayItems(cal))
        }

        override fun bindDataToCalendarView(
                holder: SingleRowCalendarAdapter.CalendarViewHolder,
                date: Date,
                position: Int,
                isSelected: Boolean
        ) {
            // Only selected items get the theme background; unselected items keep the background
            // of the layout picked above.
            if (isSelected) {
                val selectedBgId = when {
                    isYellow -> R.drawable.selected_calendar_item_background_yellow
                    isGreen -> R.drawable.selected_calendar_item_background_green
                    else -> R.drawable.selected_calendar_item_background
                }
                // The safe calls skip a layout that lacks one of these views.
                holder.itemView.findViewById<LinearLayout>(R.id.cl_calendar_item)?.setBackgroundResource(selectedBgId)
            }

            holder.itemView.findViewById<TextView>(R.id.tv_date_calendar_item)?.text =
                    DateUtils.getDayNumber(date)
            holder.itemView.findViewById<TextView>(R.id.tv_day_calendar_item)?.text =
                    DateUtils.getDay3LettersName(date)

        }
    }


    //endregion CALENDAR INITS
    //region MONTH VIEW METODS
    private fun getMonthAdapter(dates: List<Date>, tasks: List<Task>, colorPrimary: Int): MonthViewPagerAdapter {

        // The adapter gets its own mutable copy of tasks. A long press hands the adapter's current
        // list, or tasks when there is no adapter, to launchMonthDaySelection, and a short press
        // goes to selectMonthDay.
        return MonthViewPagerAdapter(dates, tasks.toMutableList(), colorPrimary) { day, isLongClick ->

            if (isLongClick) {
                lifecycleScope.launchMonthDaySelection(this, day, monthAdapter?.listOfTasks ?: tasks)
            } else {
                selectMonthDay(this, day)
            }
        }
    }

    /**
     * Compares year and day of year in the default time zone, so times of day are ignored and
     * 00:01 and 23:59 on one date match.
     */
    fun isSameDay(date1: Date, date2: Date): Boolean {
        val cal1 = Calendar.getInstance().apply {
            time = date1
        }

        val cal2 = Calendar.getInstance().apply {
            time = date2
        }

        return cal1[Calendar.DAY_OF_YEAR] == cal2[Calendar.DAY_OF_YEAR] && cal1[Calendar.YEAR] == cal2[Calendar.YEAR]
    }

    /**
     * Builds 251 month starts, from 125 months back to 125 ahead; index 125 is the current month,
     * which initMonthView and clickOnTodayMonthlyView rely on. Example: in March 2024, index 124
     * holds 1 February 2024.
     */
    private fun getMonths(): List<Date> {
        val list = mutableListOf<Date>()

        for (monthIndex in -125..125) {
            val cal = Calendar.getInstance()
            cal.set(Calendar.HOUR, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            // The month offset is added before the day is set to 1, so a start on the 31st is
            // first clamped by add to the target month's last day and then moved to the 1st.
            cal.add(Calendar.MONTH, monthIndex)
            cal.set(Calendar.DAY_OF_MONTH, 1)

            list.add(cal.time)
        }

        return list.toList()
    }


    /**
     * Dispatches on the stored mode; a null or unknown mode does nothing.
     */
    private fun onTodayButtonClicked(singleRowCalendar: SingleRowCalendar) {
        lifecycleScope.launch {
            userPreferences.calendarMode.firstOrNull()?.also { calendarMode ->
                when (calendarMode) {
                    CALENDAR_VIEW_DAILY -> clickOnTodayDailyView(singleRowCalendar)
                    CALENDAR_VIEW_WEEKLY -> clickOnTodayWeeklyView()
                    CALENDAR_VIEW_MONTHLY -> clickOnTodayMonthlyView()
                }
            }
        }
    }

    private fun clickOnTodayMonthlyView() {
        PlannduAnalytics.log("Calendar", "today_monthly_cal")
        // PREFILLED_MONTHS is the size getMonths always returns, so the fallback still lands on
        // index 125, the current month, when no adapter exists yet.
        val index = (monthAdapter?.listOfDates?.size ?: PREFILLED_MONTHS) / 2
        monthViewPager.setCurrentItem(index)
        val date = Date()
        dateText.text = DateUtils.getCalendarFormat(date)
        selectedDate = date
        monthAdapter?.notifyDataSetChanged()
    }

    private fun clickOnTodayWeeklyView() {
        PlannduAnalytics.log("Calendar", "today_weekly_cal")
        val date = Date()
        dateText.text = DateUtils.getCalendarFormat(date)
        selectedDate = date
        // The grid's selection and scroll both move to today, matching the header.
        weekView.setSelectedDate(date)
        weekView.goToToday()
    }

    private fun clickOnTodayDailyView(singleRowCalendar: SingleRowCalendar) {
        PlannduAnalytics.log("Calendar", "today_daily_cal")
        // The same position onViewCreated selects at start.
        singleRowCalendar.select(7)
        singleRowCalendar.scrollToPosition(7)
    }

    //endregion MONTH VIEW METODS
    //region SPANNABLE
    private fun MenuItem.setMenuItemBold(isBold: Boolean): SpannableString {
        val string = SpannableString(title.toString())
        return if (isBold) {
            string.setStyleBold(0, string.length)
        } else {
            string.setStyleNormal(0, string.length)
        }
    }

    //endregion SPANNABLE
    //region COLORS
    private suspend fun updateColorsByTheme() = withContext(Dispatchers.IO) {
        isYellow = userPreferences.getIsYellowMode().firstOrNull() == true
        isGreen = userPreferences.getIsGreenMode().firstOrNull() == true

        // withContext waits for this child, so callers resume only after the colors are applied.
        launch(Dispatchers.Main) {
            val colorRes = when {
                isYellow -> R.color.colorPrimaryYellowDark
                isGreen -> R.color.colorPrimaryGreenDark
                else -> R.color.colorPrimaryDark
            }
            btnToday.setTextColor(ContextCompat.getColor(requireContext(), colorRes))
            emptyImage.setColorFilter(ContextCompat.getColor(requireContext(), colorRes))
        }
    }

    //endregion COLORS
    //region ACTIVITY RESULTS
    private fun calendarPermissionResult(): ActivityResultLauncher<String> {

        return registerForActivityResult(ActivityResultContracts.RequestPermission()) { success ->
            if (success) {
                val accountList = calendarManager.getCalendarAccounts()
                if (accountList.isEmpty()) {
                    Toast.makeText(requireActivity(), getString(R.string.no_google_account), Toast.LENGTH_LONG).show()
                    return@registerForActivityResult
                }

                SyncCalendarAccountDialog(requireContext(), CalendarImportCallback(this))
                        .showAlertDialog(accountList)
                        .show()

            } else {
                Toast.makeText(
                        requireContext(),
                        getString(R.string.permission_calendar_decline),
                        Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Registered only on API 33 and up; a grant resumes task creation through
     * addNewTaskWithReminder.
     */
    private fun setupNotificationsPermissions() {
        notificationsPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isAccessGranted ->
            if (isAccessGranted) {
                addNewTaskWithReminder()
            } else {
                Toast.makeText(
                        requireActivity(),
                        getString(R.string.permission_notifications_tasks),
                        Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    //endregion ACTIVITY RESULTS

    private val listener = NavController.OnDestinationChangedListener { controller, destination, arguments ->

        if (destination.id == R.id.calendarFragment) {
            // Only a return from the add-task screen hides the month bottom sheet, and post defers
            // the change to a later pass of the main thread.
            if (prevNavigationId != null) {

                if (prevNavigationId == R.id.addTaskFragment) {
                    monthTasksBottomSheet.post {
                        monthTasksBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                    }
                }
            }
        }
        // Recorded for every destination, so the next change knows where navigation came from.
        prevNavigationId = destination.id
    }

    override fun onDestroyView() {
        // The listener touches this view's widgets, so it is removed with the view, and the day
        // picker drops its observer.
        findNavController().removeOnDestinationChangedListener(listener)
        collapsibleCalendar.calendarChangesObserver = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        (requireActivity() as AppCompatActivity).setSupportActionBar(null)
    }
}
