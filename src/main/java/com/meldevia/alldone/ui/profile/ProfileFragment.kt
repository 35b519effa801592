/*
 * Shows the signed-in user's profile screen: name, e-mail and avatar, a weekly bar chart of stored
 * task dates that can be paged back week by week, a pie chart of task status counts, and a
 * horizontal list of achievement badges. onViewCreated binds the views, gives both charts
 * placeholder data and wires the arrows and buttons. It then runs one coroutine that reads the
 * colour-mode flags, refreshes the badges and requests an ID token. Once a token arrives,
 * doAfterHasToken builds the repositories, loads stored task dates and status counts into the
 * charts and collects the server profile, which comes back through updateProfile. taskStats, the
 * two calendars and calendarCounterLeft are state shared by the initial load and the arrow
 * handlers, and the colour flags must be read before setBarChartData or setBadgesData use them.
 */
package com.meldevia.alldone.ui.profile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.github.mikephil.charting.utils.MPPointF
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.imageview.ShapeableImageView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.model.Achievement
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.model.Resource
import com.meldevia.alldone.model.TaskChart
import com.meldevia.alldone.model.UserData
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.SyncRepository
import com.meldevia.alldone.repository.UserRepository
import com.meldevia.alldone.service.BusManager
import com.meldevia.alldone.ui.gamification.BadgeDialog
import com.meldevia.alldone.ui.gamification.PointsManager
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import com.meldevia.alldone.util.chart.DayAxisValueFormatter
import com.meldevia.alldone.util.chart.MyAxisValueFormatter
import com.meldevia.alldone.util.chart.XYMarkerView
import timber.log.Timber
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProfileFragment : Fragment() {

    private lateinit var toolbar: MaterialToolbar
    internal lateinit var profileImage: ShapeableImageView
    /**
     * Resolved on first use through requireActivity, so it must not be touched before the fragment
     * is attached. The same file is read at view creation, read again on return from the change
     * dialog, and passed along when the server picture is fetched.
     */
    private val imageFile: File by lazy {
        File(requireActivity().filesDir, "avatar.jpg")
    }
    private lateinit var profileFullName: TextView
    private lateinit var userRepository: UserRepository
    internal lateinit var premiumRepository: MakePurchaseViewModel
    private lateinit var profileEmail: TextView
    internal lateinit var chartDateText: AppCompatTextView
    internal lateinit var chartDateLeft: AppCompatImageView
    private lateinit var chartDateRight: AppCompatImageView
    private lateinit var chart: BarChart
    private lateinit var pieChart: PieChart
    private lateinit var achievementsRecyclerView: RecyclerView
    private lateinit var premiumButton: AppCompatTextView
    private val firebaseAuth: FirebaseAuth by lazy(ProfileFragmentFirebaseAuthProvider())
    /**
     * Built lazily from requireContext. Every preference read in this class takes only the first
     * emitted value via firstOrNull, so later changes are not observed.
     */
    private val userPreferencesRepository: UserPreferencesRepository by lazy {
        UserPreferencesRepository(requireContext())
    }
    /**
     * Reused for every bar selection, so the chart callback does not allocate a rectangle per tap.
     */
    private val onValueSelectedRectF = RectF()
    /**
     * Destination id seen by the previous listener call. It is null until the first change, so the
     * avatar reload only runs on a real return from the dialog.
     */
    private var prevNavigationId: Int? = null
    private lateinit var plusIcon: ImageView
    private lateinit var achievementsAdapter: AchievementsAdapter
    /**
     * Week offset from the current week: 0 is this week and -1 the week before. The right arrow
     * never lets it rise above 0, while the left arrow has no lower bound.
     */
    private var calendarCounterLeft = 0
    /**
     * Start and end of the week on screen. Both are overwritten from getCurrentDateRange whenever
     * the offset changes, and the end is the first day of the following week.
     */
    val calendarLeft: Calendar = Calendar.getInstance()
    val calendarRight: Calendar = Calendar.getInstance()
    /**
     * All stored task dates as TaskChart items with count 0. The list is replaced in
     * doAfterHasToken and read by both arrow handlers, so paging before the token arrives shows
     * empty weeks.
     */
    private val taskStats: MutableList<TaskChart> = mutableListOf()
    private lateinit var sync: SyncRepository
    /**
     * Colour-mode flags, false until the coroutine in onViewCreated reads them. setBarChartData
     * and the achievements adapter pick their colours from them, and yellow wins when both are
     * set.
     */
    private var isYellow = false
    private var isGreen = false
    /** One badges refresh at a time, so each risen level is compared and stored once. */
    private val badgesLock = Mutex()
    /**
     * Watches navigation so that coming back to this screen from the profile change dialog reloads
     * the avatar. A readable file replaces the image, a missing file restores the default icon,
     * and a file that fails to decode leaves the current image untouched.
     */
    private val listener =
        NavController.OnDestinationChangedListener { _, destination, _ ->
            if (destination.id == R.id.profileFragment) {
                if (prevNavigationId != null) {
                    if (prevNavigationId!! == R.id.profileChangeDialog) {
                        if (imageFile.exists()) {
                            var newAvatar: Bitmap? = null
                            try {
                                newAvatar = BitmapFactory.decodeFile(imageFile.path)
                            } catch (e: Exception) {
                            }
                            if (newAvatar != null) {
                                profileImage.visibility = View.VISIBLE
                                profileImage.setImageBitmap(newAvatar)
                            }
                        } else {
                            profileImage.visibility = View.VISIBLE
                            profileImage.setImageResource(com.meldevia.alldone.R.drawable.ic_profile)
                        }
                    }
                }
            }
            // Recorded for every destination, including other screens, so only a direct
            // dialog-to-profile transition triggers the reload.
            prevNavigationId = destination.id
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new purchase helper is made for each view and initialised with the activity before any
        // premium check below uses it.
        premiumRepository = MakePurchaseViewModel()
        premiumRepository.initPurchase(requireActivity())
        toolbar = view.findViewById(R.id.profile_toolbar)
        profileImage = view.findViewById(R.id.profile_image)
        profileFullName = view.findViewById(R.id.profile_name)
        profileEmail = view.findViewById(R.id.profile_email)
        chartDateText = view.findViewById(R.id.chart_date)
        chartDateLeft = view.findViewById(R.id.chart_go_left)
        chartDateRight = view.findViewById(R.id.chart_go_right)
        chart = view.findViewById(R.id.chart)
        pieChart = view.findViewById(R.id.pie_chart)
        plusIcon = view.findViewById(R.id.add_profile_icon_plus)
        achievementsRecyclerView = view.findViewById(R.id.profile_list)
        premiumButton = view.findViewById(R.id.upgrade_button)

        toolbar.setupWithNavController(
            findNavController(),
            AppBarConfiguration(
                findNavController().graph, null, ProfileFragmentAppBarDefault()
            )
        )
        // Added on every view creation and removed in onDestroyView, so each view has exactly one
        // listener that touches its own profileImage.
        findNavController().addOnDestinationChangedListener(listener)

        profileImage.clickDebounce {
            PlannduAnalytics.log("Profile", "image_profile")
            findNavController()
                .safeNavigate(ProfileFragmentDirections.actionProfileFragmentToProfileChangeDialog())
        }

        // Both charts get placeholder data here, before any stored data is read, so they render at
        // once. setupBarChart also creates the single bar data set that later updates reuse.
        setupBarChart()
        setupPieChart()
        // Captured from the current user and handed to getToken. When no one is signed in it stays
        // null and the server profile is never fetched.
        var userEmail: String? = null
        val user = firebaseAuth.currentUser
        user?.let {
            profileFullName.text = it.displayName
            profileEmail.text = it.email
            userEmail = it.email
        }

        // Moves one week back. The offset drops by one and getCurrentDateRange recomputes both
        // calendar bounds from it, replacing what the WEEK_OF_YEAR adds just set. Starting at
        // offset 0, one tap gives -1 and the previous week; the right arrow is made visible so the
        // user can come back.
        chartDateLeft.clickDebounce {
            calendarCounterLeft -= 1
            val taskData = taskStats
            calendarLeft.add(Calendar.WEEK_OF_YEAR, -1)
            calendarRight.add(Calendar.WEEK_OF_YEAR, -1)
            val datesPair = getCurrentDateRange(calendarCounterLeft)
            calendarLeft.time = datesPair.first
            calendarRight.time = datesPair.second
            val thisWeekChartData =
                getThisWeekFromDates(taskData, calendarLeft.time, calendarRight.time)

            if (chartDateRight.visibility != View.VISIBLE) {
                chartDateRight.visibility = View.VISIBLE
            }
            if (chartDateLeft.visibility != View.VISIBLE) {
                chartDateLeft.visibility = View.VISIBLE
            }

            chartDateText.text = getDateText(calendarLeft.time, calendarRight.time)
            setBarChartData(thisWeekChartData)
            PlannduAnalytics.log("Profile", "chart_prev_profile")
        }
        // Acts only while the offset is negative, so the chart can never move past the current
        // week, and the right arrow is hidden once the offset reaches 0 again. For example -2
        // becomes -1 and the arrow stays; -1 becomes 0 and it disappears.
        chartDateRight.clickDebounce {
            if (calendarCounterLeft < 0) {
                calendarCounterLeft += 1
                if (calendarCounterLeft >= 0) {
                    chartDateRight.visibility = View.GONE
                }
                val taskData = taskStats
                calendarLeft.add(Calendar.WEEK_OF_YEAR, 1)
                calendarRight.add(Calendar.WEEK_OF_YEAR, 1)
                val datesPair = getCurrentDateRange(calendarCounterLeft)
                calendarLeft.time = datesPair.first
                calendarRight.time = datesPair.second
                val thisWeekChartData =
                    getThisWeekFromDates(taskData, calendarLeft.time, calendarRight.time)
                lifecycleScope.launch(Dispatchers.Main) {
                    chartDateText.text = getDateText(calendarLeft.time, calendarRight.time)
                    setBarChartData(thisWeekChartData)
                }
                PlannduAnalytics.log("Profile", "chart_next_profile")
            }
        }

        // The check runs in a coroutine tied to the fragment's lifecycle, so it is dropped if the
        // fragment is destroyed first.
        premiumButton.clickDebounce {
            lifecycleScope.launch { checkPremium(this@ProfileFragment) }
        }

        // The locally saved avatar takes precedence; the server copy is only requested later, in
        // updateProfile, when this file does not exist.
        if (imageFile.exists()) {
            val bitmap: Bitmap? = BitmapFactory.decodeFile(imageFile.path)
            if (bitmap != null) lifecycleScope.launch(Dispatchers.Main) {
                profileImage.visibility = View.VISIBLE
                profileImage.setImageBitmap(bitmap)
            }
            Timber.i("SET IMAGE ${imageFile.path}")
        }

        // Order matters in this block. Premium state and the colour flags are read first, and the
        // plus icon and the existing bar set are recoloured to match. Only then are badges built
        // and the token requested, because both depend on the flags.
        lifecycleScope.launch {
            if (premiumRepository.isOwnedProduct()) {
                premiumButton.setText(R.string.premium_member)
                premiumButton.setTextColor(
                    ContextCompat.getColor(
                        requireActivity(),
                        R.color.font_color
                    )
                )
                premiumButton.setBackgroundResource(R.drawable.bg_premium_button)
                premiumButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    ContextCompat.getDrawable(requireActivity(), R.drawable.ic_crown_single), null,
                    null, null
                )
            }
            isYellow = userPreferencesRepository.isYellowMode.firstOrNull() == true
            isGreen = userPreferencesRepository.isGreenMode.firstOrNull() == true
            val plusIconResId = when {
                isYellow -> R.drawable.ic_add_profile_yellow
                isGreen -> R.drawable.ic_add_profile_green
                else -> R.drawable.ic_add_profile
            }
            // The bar data set created by setupBarChart got its colour while both flags were still
            // false. After the icon is set, that set is recoloured to the current mode and the
            // chart redrawn.
            plusIcon.setImageResource(plusIconResId)
            (chart.data?.getDataSetByIndex(0) as? BarDataSet)?.color = ContextCompat.getColor(
                requireActivity(),
                when {
                    isYellow -> R.color.colorPrimaryYellow
                    isGreen -> R.color.colorPrimaryGreen
                    else -> R.color.colorPrimaryLight
                }
            )
            chart.invalidate()
            BusManager.updateBottomBarSelection(3)
            setBadgesData()
            // getToken only registers listeners and returns, so this catch covers failures while
            // requesting the token, not errors inside the later callbacks.
            try {
                getToken(userEmail)
            } catch (e: IllegalStateException) {
                Firebase.crashlytics.recordException(e)
            }
        }
    }

    /**
     * Seven zero-count points, one per DAY_OF_WEEK value 1 to 7 of the current week. They are used
     * only to give the bar chart an initial data set with seven bars.
     */
    private fun generateFakeBarChartData(): List<TaskChart> {
        val calendar: Calendar = Calendar.getInstance()
        val barChartData: MutableList<TaskChart> = ArrayList()
        for (i in 1..7) {
            calendar.set(Calendar.DAY_OF_WEEK, i)
            val date = calendar.time
            val chart = TaskChart(date, 0)
            barChartData.add(chart)
        }
        return barChartData.toList()
    }

    /**
     * Asks for the cached ID token first. If that task does not succeed, it asks once more with a
     * forced refresh and gives up, after logging, if that also fails. A successful non-null token
     * from either attempt leads to doAfterHasToken; with no signed-in user nothing is requested.
     */
    private fun getToken(userEmail: String?) {
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnFailureListener {
            Timber.e("FAILED TOKEN ${it.message}")
        }?.addOnCompleteListener {
            if (it.isSuccessful) {
                val idToken: String? = it.result?.token
                if (idToken != null) {
                    doAfterHasToken(idToken, userEmail)
                }
            } else {
                FirebaseAuth.getInstance().currentUser?.getIdToken(true)
                    ?.addOnFailureListener {
                        Timber.e("FAILED TOKEN ${it.message}")
                    }?.addOnCompleteListener {
                        if (it.isSuccessful) {
                            val idToken: String? = it.result?.token
                            if (idToken != null) {
                                doAfterHasToken(idToken, userEmail)
                            }
                        }
                    }
            }
        }
    }

    /**
     * Installs the token on NetworkManager. The sync and user repositories are created only when
     * an API object comes back; otherwise both lateinit fields stay unset, which updateProfile and
     * getProfilePicAccordingToUrl check with isInitialized before using sync.
     */
    private fun doAfterHasToken(idToken: String, userEmail: String?) {
        NetworkManager.setToken(idToken)
        NetworkManager.getAllDoneApi()?.let {
            sync = SyncRepository(it)
            userRepository = UserRepository(it)
            // launchWhenStarted runs the block only while the fragment is at least started, so the
            // chart and preference work waits if the token arrives while the screen is in the
            // background.
            lifecycleScope.launchWhenStarted {
                val storedTaskDates =
                    userPreferencesRepository.listOfTaskDates.firstOrNull()
                if (storedTaskDates != null) {
                    taskStats.clear()
                    // Stored dates use this fixed US-locale pattern. Each becomes a TaskChart with
                    // count 0, because getSumOfTheDay counts entries per day rather than summing
                    // counts. A null parse result falls back to now and so counts toward today.
                    val sdf = SimpleDateFormat("HH:mm:ss MMM dd, yyyy", Locale.US)
                    val taskChartData =
                        storedTaskDates.map { TaskChart(sdf.parse(it) ?: Date(), 0) }
                    taskStats.addAll(taskChartData)
                }
                val taskData = taskStats
                // The chart is loaded with offset 0, the current week, using the freshly read
                // dates.
                val currentPair = getCurrentDateRange(0)
                calendarLeft.time = currentPair.first
                calendarRight.time = currentPair.second
                val thisWeekChartData =
                    getThisWeekFromDates(taskData, calendarLeft.time, calendarRight.time)
                updateChart(this@ProfileFragment, thisWeekChartData)
                val todoCount = userPreferencesRepository.userStatusTodoCount.firstOrNull() ?: 0
                val progressCount =
                    userPreferencesRepository.userStatusProgressCount.firstOrNull() ?: 0
                val doneCount = userPreferencesRepository.userStatusDoneCount.firstOrNull() ?: 0
                val undefinedCount =
                    userPreferencesRepository.userStatusUndefinedCount.firstOrNull() ?: 0
                setPieChartData(
                    todoCount, progressCount, doneCount, undefinedCount
                )
                if (userEmail != null) {
                    // Server profile emissions are handed to the collector for as long as the flow
                    // emits and the started state holds.
                    userRepository.getProfile(userEmail).collect(ProfileFragmentUserDataCollector(this@ProfileFragment))
                }
            }
        }
    }

    /**
     * Returns the first day of the week shifted by weekOffset weeks, and the date seven days after
     * it. The 0..7 loop collects eight dates, so the first and last are seven days apart, all at
     * the current time of day. With Monday as the first day and offset -1, it returns last week's
     * Monday and this week's Monday.
     */
    private fun getCurrentDateRange(weekOffset: Int): Pair<Date, Date> {
        val days = mutableListOf<Date>()
        val calendar = Calendar.getInstance()
        // Which day counts as first comes from the default locale, so the range starts on Sunday
        // in some locales and Monday in others.
        calendar[Calendar.DAY_OF_WEEK] = calendar.firstDayOfWeek
        calendar.add(Calendar.WEEK_OF_YEAR, weekOffset)
        for (i in 0..7) {
            val d = calendar.time
            days.add(d)
            calendar.add(Calendar.DAY_OF_WEEK, 1)
        }
        return Pair(days.first(), days.last())
    }

    /**
     * Formats both ends as day and short month in the device locale, joined by a dash. Since the
     * end comes from getCurrentDateRange, the label ends on the first day of the next week.
     */
    fun getDateText(fromDate: Date, toDate: Date): String {
        val dayOfTheFrom = DateFormat.format("dd MMM", fromDate)
        val dayOfTheTo = DateFormat.format("dd MMM", toDate)
        val dateText = "$dayOfTheFrom - $dayOfTheTo"
        return dateText
    }

    /**
     * @param fromDate is date of first day of week usually
     * @param toDate is date of last day of week usually
     * this method returns all the days between `fromDate` and `toDate`
     * finds number of tasks for each day
     */
    private fun getThisWeekFromDates(
        points: List<TaskChart>, fromDate: Date, toDate: Date
    ): List<TaskChart> {
        // Walks one day at a time from fromDate while the day is strictly before toDate. With the
        // pair from getCurrentDateRange, seven days apart at the same time of day, this yields
        // exactly seven points: the last of those days is still before toDate, toDate itself is
        // not.
        val startCalendar = Calendar.getInstance()
        startCalendar.time = fromDate
        val endCalendar = Calendar.getInstance()
        endCalendar.time = toDate
        var currentDate = startCalendar.time
        val weekChartPoints = mutableListOf<TaskChart>()
        while (currentDate.before(toDate)) {
            val taskChart = TaskChart(currentDate, getSumOfTheDay(currentDate, points))
            weekChartPoints.add(taskChart)
            startCalendar.add(Calendar.DAY_OF_MONTH, 1)
            currentDate = startCalendar.time
        }
        return weekChartPoints;
    }

    /**
     * Counts entries whose date falls on the same calendar day as date, comparing day of year and
     * year in the default time zone; the entries' count fields are ignored. For example, two
     * stored dates on one day and one on the next give 2 and 1. Each call scans the whole list, so
     * a week costs seven passes.
     */
    private fun getSumOfTheDay(date: Date, filtered: List<TaskChart>): Int {
        val startCalendar = Calendar.getInstance()
        startCalendar.time = date
        var taskCount = 0
        val itemCalendar = Calendar.getInstance()
        for (item in filtered) {
            itemCalendar.time = item.date
            if (startCalendar[Calendar.DAY_OF_YEAR] == itemCalendar[Calendar.DAY_OF_YEAR] &&
                startCalendar[Calendar.YEAR] == itemCalendar[Calendar.YEAR]
            ) {
                taskCount++
            }
        }
        return taskCount
    }

    private fun setupBarChart() {
        chart.description.isEnabled = false
        chart.setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry?, h: Highlight?) {
                if (e == null)
                    return
                val rBar = onValueSelectedRectF
                chart.getBarBounds(e as BarEntry?, rBar)
                val pos = chart.getPosition(e, YAxis.AxisDependency.LEFT)
                MPPointF.recycleInstance(pos)
            }

            override fun onNothingSelected() {}
        })
        chart.setDrawBarShadow(false)
        chart.setNoDataText(getString(R.string.no_chart_data))
        // The no-data text is drawn with the info paint, so its colour is set here to match the
        // theme font.
        chart.getPaint(Chart.PAINT_INFO).color =
            ContextCompat.getColor(requireActivity(), R.color.font_color)
        chart.setMaxVisibleValueCount(60)
        chart.setPinchZoom(false)
        chart.setDrawGridBackground(false)
        // One formatter instance serves both the x-axis labels and the marker, so the two show the
        // same day text.
        val xAxisFormatter = DayAxisValueFormatter(requireActivity(), chart)
        val xAxis = chart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setTextColor(ContextCompat.getColor(requireContext(), R.color.font_color))
        xAxis.setDrawGridLines(false)
        // Granularity 1 and seven labels give one label per bar, since setBarChartData places bars
        // at indices 0 to 6.
        xAxis.granularity = 1f
        xAxis.setLabelCount(7)
        xAxis.valueFormatter = xAxisFormatter
        val custom: ValueFormatter = MyAxisValueFormatter()
        val leftAxis = chart.axisLeft
        leftAxis.setLabelCount(3, false)
        leftAxis.valueFormatter = custom
        leftAxis.setGridColor(ContextCompat.getColor(requireActivity(), R.color.clearWhiteStroke))
        leftAxis.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
        leftAxis.spaceTop = 15f
        // The value axis always starts at 0, with 15 percent headroom above the tallest bar, so
        // empty weeks sit on the baseline.
        leftAxis.axisMinimum = 0f
        leftAxis.setTextColor(ContextCompat.getColor(requireContext(), R.color.font_color))
        chart.axisRight.setDrawLabels(false)
        chart.axisRight.setDrawGridLines(false)
        chart.axisLeft.setDrawAxisLine(false)
        chart.axisRight.setDrawAxisLine(false)
        val mv = XYMarkerView(requireContext(), xAxisFormatter)
        mv.chartView = chart
        chart.marker = mv
        // Seeding with placeholder data creates the chart's single data set here. Later
        // setBarChartData calls then take the reuse branch instead of building a new set.
        setBarChartData(generateFakeBarChartData())
    }

    private fun setupPieChart() {
        pieChart.description.isEnabled = false
        pieChart.setHoleColor(Color.TRANSPARENT)
        pieChart.holeRadius = 45f
        pieChart.setTransparentCircleRadius(50f)
        pieChart.setDrawSliceText(false)
        pieChart.setDrawEntryLabels(false)
        val legend = pieChart.legend
        legend.isEnabled = false
        legend.setTextColor(ContextCompat.getColor(requireActivity(), R.color.font_color))
        legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
        legend.orientation = Legend.LegendOrientation.VERTICAL
        legend.setDrawInside(false)
        // Starts with the grey placeholder slice until real counts are loaded.
        setPieChartData(0, 0, 0, 1)
    }

    private fun setPieChartData(todo: Int, progress: Int, done: Int, undefined: Int) {
        pieChart.setDrawSliceText(true)
        pieChart.setDrawEntryLabels(true)
        val entries = ArrayList<PieEntry>()
        val colors = ArrayList<Int>()
        if (todo > 0) {
            entries.add(PieEntry(todo.toFloat(), getString(R.string.group_todo)))
            colors.add(ContextCompat.getColor(requireActivity(), R.color.icon_todo))
        }
        if (progress > 0) {
            entries.add(PieEntry(progress.toFloat(), getString(R.string.group_in_progress)))
            colors.add(ContextCompat.getColor(requireActivity(), R.color.icon_progress))
        }
        if (done > 0) {
            entries.add(PieEntry(done.toFloat(), getString(R.string.group_done)))
            colors.add(ContextCompat.getColor(requireActivity(), R.color.icon_done))
        }
        if (todo == 0 && progress == 0 && done == 0) {
            entries.add(PieEntry(1f, getString(R.string.group_undefined)))
            colors.add(ContextCompat.getColor(requireActivity(), R.color.grey))
        } else if (undefined > 0) {
            entries.add(PieEntry(undefined.toFloat(), getString(R.string.group_undefined)))
            colors.add(ContextCompat.getColor(requireActivity(), R.color.grey))
        }

        // The label is empty and the legend is disabled; values are formatted with no decimals.
        val dataSet = PieDataSet(entries, "")
        val df = DecimalFormat("0")
        dataSet.valueFormatter = ProfileFragmentPieValueFormatter(df)
        dataSet.colors = colors
        dataSet.sliceSpace = 2f
        dataSet.valueTextColor = Color.WHITE
        dataSet.valueTextSize = 12f
        val pieData = PieData(dataSet)
        pieChart.setEntryLabelTextSize(10f)
        pieChart.setUsePercentValues(true)
        pieChart.setEntryLabelColor(Color.WHITE)
        pieChart.data = pieData
        pieChart.visibility = View.GONE
        pieChart.visibility = View.VISIBLE
    }

    /**
     * Maps each point to a bar at its list index, with its count as height, so bar positions
     * follow list order, not the dates. An existing first data set keeps its colour and only gets
     * new values plus the two change notifications, which make the chart recompute its range.
     * Without existing data, a new set is built in the current colour mode. Every call redraws and
     * replays a 500 ms vertical animation.
     */
    fun setBarChartData(points: List<TaskChart>) {
        val values = ArrayList<BarEntry>()
        for (item in points.withIndex()) {
            values.add(BarEntry(item.index.toFloat(), item.value.count.toFloat()))
        }
        val set1: BarDataSet?
        if (chart.data != null && chart.data.dataSetCount > 0) {
            set1 = chart.data.getDataSetByIndex(0) as BarDataSet
            set1.setValues(values)
            set1.setDrawValues(false)
            chart.data.notifyDataChanged()
            chart.notifyDataSetChanged()
        } else {
            set1 = BarDataSet(values, "")
            set1.setDrawIcons(false)
            set1.setDrawValues(false)
            if (isYellow) {
                set1.color = ContextCompat.getColor(
                    requireActivity(),
                    R.color.colorPrimaryYellow
                )
            } else if (isGreen) {
                set1.color = ContextCompat.getColor(
                    requireActivity(),
                    R.color.colorPrimaryGreen
                )
            } else {
                set1.color = ContextCompat.getColor(
                    requireActivity(),
                    R.color.colorPrimaryLight
                )
            }
            val dataSets: MutableList<BarDataSet> = ArrayList()
            dataSets.add(set1)
            val data = BarData(dataSets)
            // Bars take 0.4 of the one-unit spacing between x positions.
            data.barWidth = 0.4f
            chart.data = data
        }
        chart.invalidate()
        chart.animateY(500)
        chart.legend.isEnabled = false
    }

    /**
     * Builds a badge string of four levels in the order completed tasks, visits, focus cycles,
     * invites, each tagged by a one-letter suffix, for example 2t,1v,3f,1i. A count of zero, or an
     * empty visit set, gives level 1 without asking PointsManager.
     */
    internal suspend fun setBadgesData() = badgesLock.withLock {

        val visits = userPreferencesRepository.userVisits.firstOrNull() ?: setOf()
        val completedTasks = userPreferencesRepository.userCompletedTasks.firstOrNull() ?: 0
        val focusCycles = userPreferencesRepository.userFocusCycles.firstOrNull() ?: 0
        val invitedFriends = userPreferencesRepository.usersInvited.firstOrNull() ?: 0
        val badges = StringBuilder()
        val visitLevel = if (visits.isNotEmpty()) {
            PointsManager.getLevelForVisits(visits.size)
        } else {
            1
        }
        val completedTaskLevel = if (completedTasks > 0) {
            PointsManager.getLevelForCompleted(completedTasks)
        } else {
            1
        }

        val focusCyclesLevel = if (focusCycles > 0) {
            PointsManager.getLevelForFocuses(focusCycles)
        } else {
            1
        }

        val invitedFriendsLevel = if (invitedFriends > 0) {
            PointsManager.getLevelForFriendInvites(invitedFriends)
        } else {
            1
        }
        badges.append(completedTaskLevel).append("t,")
            .append(visitLevel).append("v,")
            .append(focusCyclesLevel).append("f,")
            .append(invitedFriendsLevel).append("i")

        Timber.e("BADGE $badges visits $visits compelted $completedTasks focusCycles $focusCycles invitedFriends $invitedFriends")
        // A level risen since the stored string is a badge earned since the last visit: each is
        // shown once, then the string is stored (updateProfile sends the stored one to the server).
        val seen = (userPreferencesRepository.userBadgesCounts.firstOrNull() ?: "").split(",")
            .associateBy { it.takeLast(1) }
        // Each new part is matched to the stored part with the same last letter and compared by
        // the number before it. Stored 1t,1v,3f,1i against new 2t,1v,3f,1i shows one dialog, for
        // 2t. With nothing stored, the split yields one empty entry whose key matches no letter,
        // so a first run shows no dialogs; an unparsable number counts as 0.
        badges.split(",").filter { part ->
            seen[part.takeLast(1)]?.let { (it.dropLast(1).toIntOrNull() ?: 0) < (part.dropLast(1).toIntOrNull() ?: 0) } == true
        }.forEach { BadgeDialog(requireActivity()).showAlertDialog(it).show() }
        // Stored while the lock is still held, so a second refresh waiting on the lock compares
        // against this string and does not show the same dialogs again.
        userPreferencesRepository.setUserBadgesCounts(badges.toString())
        val achievements = PointsManager.getBadgesFromString(
            requireActivity(),
            badges.toString(), completedTasks, visits.size, focusCycles, invitedFriends
        )
        // A new adapter is created on each refresh, carries the current colour flags and replaces
        // the previous one on the list.
        achievementsAdapter = AchievementsAdapter(achievements)
        achievementsAdapter.isYellow = isYellow
        achievementsAdapter.isGreen = isGreen
        achievementsAdapter.listener = ProfileFragmentBadgeListener(this)
        achievementsRecyclerView.layoutManager = LinearLayoutManager(
            requireContext(),
            LinearLayoutManager.HORIZONTAL,
            false
        )
        achievementsRecyclerView.adapter = achievementsAdapter

        // Resets the stored waiting-messages count to 0 after every refresh.
        userPreferencesRepository.setUserWaitingMessages(0)
    }

    /**
     * Handles one emission of the server profile and does nothing when it carries no data. It
     * stores the server counts, schedules a badge refresh, fetches the avatar when none exists
     * locally, pushes the locally stored badge string to the server, and finally schedules
     * updateBadges.
     */
    suspend fun updateProfile(userResponse: Resource<UserData>) {
        userResponse.data?.let { response ->
            val profileUrl = response.profileUrl
            val badge = response.badge
            updatePoints(response.completed, response.focused, response.invited)
            lifecycleScope.launch(Dispatchers.Main) {
                setBadgesData()
            }
            if (!imageFile.exists() && !profileUrl.isNullOrEmpty()) {
                getProfilePicAccordingToUrl(profileUrl)
            }
            val existBadge =
                userPreferencesRepository.userBadgesCounts.firstOrNull() ?: ""
            // True whenever the stored badge string and the server's badge differ, including when
            // the server sends none; the result is passed to updateBadges.
            val hasNewBadge = existBadge != badge
            // The string sent is the locally stored one, not the server value. It is sent only
            // when the server has a non-empty badge and the sync repository exists.
            if (!badge.isNullOrEmpty() && ::sync.isInitialized) {
                val countsString = userPreferencesRepository.userBadgesCounts.firstOrNull() ?: ""
                // This return leaves updateProfile itself, not just the let block, so with no
                // signed-in user updateBadges is not scheduled either.
                val currentUserId = firebaseAuth.currentUser?.uid ?: return
                sync.updateBadges(currentUserId, countsString)
            }
            Timber.d("BACKEND badge: $badge profile: $profileUrl")
            lifecycleScope.launch(Dispatchers.Main) {
                updateBadges(this@ProfileFragment, hasNewBadge)
            }
        }
    }

    /**
     * Writes the server counts on the IO dispatcher without waiting, so callers continue before
     * the writes finish.
     */
    private fun updatePoints(completedTasks: Int, focusCycles: Int, invites: Int) {
        lifecycleScope.launch(Dispatchers.IO) {
            userPreferencesRepository.setUserCompletedTasks(completedTasks)
            userPreferencesRepository.setUserFocusCycle(focusCycles)
            userPreferencesRepository.setUserInvited(invites)
        }
    }

    /**
     * Needs a URL, a signed-in user and an initialised sync repository, and returns silently
     * otherwise. The requested file name is the URL value with .jpg appended, and imageFile is
     * passed to getProfilePic. A non-null result is decoded from its path and shown on the main
     * thread.
     */
    private suspend fun getProfilePicAccordingToUrl(profileUrl: String?) {
        if (profileUrl == null) return
        val currentUserId = firebaseAuth.currentUser?.uid ?: return
        if (!::sync.isInitialized) return
        val fileName = "$profileUrl.jpg"
        val profilePic = sync.getProfilePic(
            currentUserId, fileName,
            imageFile
        )
        if (profilePic != null) {
            lifecycleScope.launch(Dispatchers.Main) {
                profileImage.visibility = View.VISIBLE
                profileImage.setImageBitmap(BitmapFactory.decodeFile(profilePic.path))
            }
        }
    }

    /**
     * Clears the activity's support action bar when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        (requireActivity() as AppCompatActivity).setSupportActionBar(null)
    }

    /**
     * Pairs with the add in onViewCreated, so the listener, which touches profileImage, stops when
     * the view goes away.
     */
    override fun onDestroyView() {
        findNavController().removeOnDestinationChangedListener(listener)
        super.onDestroyView()
    }
}
