/*
 * Drives a bottom sheet that creates or edits one task row. With no numeric taskId argument,
 * onViewCreated inserts a new row built from the navigation arguments and then collects it.
 * Otherwise it collects the existing row by id, and GetTaskCollector receives each emission. Edits
 * live in the selected* fields, the two edit texts and the checklist adapter's paired lists.
 * updateTaskLocally writes all of them back as one Task, while save and onPause also record the
 * list position and, when shouldUpdate is set, schedule a remote update. Reminder rows come from
 * remindersAdapterMap, and addReminderIfHasAll turns the chosen date into an alarm or cancels it.
 */
package com.meldevia.alldone.ui.task

import android.Manifest
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.SpannableString
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.google.firebase.auth.FirebaseAuth
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.extensions.fixArrowLocation
import com.meldevia.alldone.extensions.focusAndShowKeyboard
import com.meldevia.alldone.extensions.bodyFormatted
import com.meldevia.alldone.extensions.getPx
import com.meldevia.alldone.extensions.getTimeExactForAlarmInMilliseconds
import com.meldevia.alldone.extensions.message
import com.meldevia.alldone.extensions.negativeButton
import com.meldevia.alldone.extensions.observeInLifecycle
import com.meldevia.alldone.extensions.positiveButton
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.extensions.setColor
import com.meldevia.alldone.extensions.setDayOfPickerSelection
import com.meldevia.alldone.extensions.setStrike
import com.meldevia.alldone.extensions.setStyleBold
import com.meldevia.alldone.extensions.title
import com.meldevia.alldone.model.AlarmNotification
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.model.ReminderOptionItem
import com.meldevia.alldone.model.RepeatingConfiguration
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskPriority
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.NetworkControl
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.SyncRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.service.UpdateTaskWorker
import com.meldevia.alldone.ui.gamification.PlannduPointsSnackBar
import com.meldevia.alldone.ui.gamification.PointsManager
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import com.meldevia.alldone.ui.task.adapter.CheckboxAdapter
import com.meldevia.alldone.ui.task.adapter.CheckboxType
import com.meldevia.alldone.ui.task.adapter.SimpleOptionsAdapter
import com.meldevia.alldone.ui.task.adapter.StringNode
import com.meldevia.alldone.ui.task.adapter.TYPE_BULLET
import com.meldevia.alldone.ui.task.adapter.TYPE_EDIT_TEXT
import com.meldevia.alldone.ui.task.adapter.TYPE_NUMBER
import com.meldevia.alldone.ui.task.dialogs.CollaboratorDialog
import com.meldevia.alldone.ui.task.dialogs.DurationPicker
import com.meldevia.alldone.ui.task.dialogs.DurationPickerDialog
import com.meldevia.alldone.ui.task.dialogs.RepeatingDialog
import com.meldevia.alldone.ui.task.views.SelectionEditText
import com.meldevia.alldone.util.AlarmHelper
import com.meldevia.alldone.util.ColorsHelper
import com.meldevia.alldone.util.LastOpenedItemHelper
import com.meldevia.alldone.util.ReminderParser
import com.meldevia.alldone.util.TranslationManager
import com.meldevia.alldone.util.selectedWeeklyDaysToString
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Bottom sheet for creating or editing a task. Without a numeric taskId argument a new task is
 * inserted as soon as the view is created; with one, the existing task is loaded. Its overflow
 * menu can focus on, share, copy, delete or collaborate on the draft.
 */
class AddTaskFragment : BottomSheetDialogFragment() {
    /**
     * Parsed from the arguments bundle at the start of onViewCreated. It stays null when the
     * fragment has no arguments, and then every args-derived placeholder below stays null too.
     */
    private var args: AddTaskFragmentArgs? = null

    /**
     * The title and description watchers set shouldUpdate only while this is true. This class
     * reads it but never assigns it, so whatever sets it decides when typing starts to count as an
     * edit.
     */
    var skippedFirstUpdate: Boolean = false
    private lateinit var remindersAdapter: SimpleOptionsAdapter
    lateinit var spinner: Spinner
    private lateinit var checkRecyclerView: RecyclerView
    /**
     * The adapter keeps two lists that must stay index-aligned: listOfStrings, holding (text,
     * node) pairs, and data, holding CheckboxType rows. Every insert or removal in this class
     * changes both lists at the same index and then sends the matching notify call.
     */
    lateinit var checkBoxAdapter: CheckboxAdapter
    lateinit var descriptionEditText: SelectionEditText
    lateinit var taskTitleEditText: AppCompatEditText
    /**
     * Local id of the task being edited. It comes from the taskId argument, from the insert result
     * in insertTask, or from the first entry of the "key" array in the saved state handle. While
     * it is null, updates, reminders and the dialogs that take an id do nothing.
     */
    var createdTaskId:Int? = null
    // whether the task was loaded, so an invalid one may be deleted on pause
    var isLoaded = false

    lateinit var separationLine: View
    private lateinit var reminderRecyclerView: RecyclerView
    private lateinit var taskStatusIcon: ImageView
    private lateinit var taskStatus: TextView
    private lateinit var taskPriorityIcon: ImageView
    private lateinit var taskPriority: TextView
    private lateinit var timePassedCard: CardView
    private lateinit var collabLayout: LinearLayout
    private lateinit var  collab1: ShapeableImageView
    private lateinit var  collab2: ShapeableImageView
    private lateinit var collab3: ShapeableImageView
    private lateinit var spinnerClick: FrameLayout
    private lateinit var saveButton: AppCompatTextView
    private lateinit var toolbar: MaterialToolbar
    private lateinit var arrow: AppCompatImageView
    private lateinit var tooltipFrame: FrameLayout
    private lateinit var tooltipCheckBox: ImageView
    private lateinit var tooltipStatus: ImageView
    private lateinit var tooltipReminder: ImageView
    private lateinit var tooltipColor: ImageView
    private lateinit var tooltipPriority: ImageView
    private lateinit var parentLayout: ConstraintLayout
    private lateinit var scrollView: NestedScrollView
    private lateinit var container: CoordinatorLayout


    /**
     * Registered only on Android 13 and later, from onViewCreated. Every launch goes through
     * launchNotificationsPermission, which is reached only behind the same SDK check.
     */
    private lateinit var notificationsPermission: ActivityResultLauncher<String>

    /**
     * Set when the user changes the title, description, group or a list item. On save and on
     * pause, a non-null id with this flag set gets an update scheduled.
     */
    var shouldUpdate = false
    /**
     * True when this sheet inserted the row itself. updateTaskPosition then adds a new list
     * position instead of updating an existing one.
     */
    private var isTaskInserted = false

    val userPreferences by lazy { UserPreferencesRepository(requireContext()) }
    //repository for tasks
    private val repository: TaskRepository by lazy(TaskRepositoryFactory)
    val addTaskViewModel : TasksViewModel by lazy(AddTaskViewModelInitializer)
    /**
     * Built by hand in onViewCreated rather than through a provider, so each created view gets its
     * own instance. It must be assigned before insertTask, getTask or any save runs.
     */
    lateinit var mainViewModel : MainViewModel
    val alarmManager: AlarmHelper by lazy { AlarmHelper(requireActivity()) }

    private val networkControl by lazy {
        NetworkControl(requireContext())
    }

    private val firebaseAuth by lazy(FirebaseAuthInitializer)

    /**
     * Created in onViewCreated. onTickClicked and setupCollaborator use it through ?., so before
     * that point they skip the points award and the avatar download.
     */
    var sync : SyncRepository? = null

    var skipUpdateAnotherIsComing = false

    /**
     * Sent as the second Task argument in updateTaskLocally. This class reads it but never assigns
     * it.
     */
    var taskIdFromServer: Int? = null

    var selectedPriority: TaskPriority? = null
    var selectedStatus: TaskStatus? = null
    var selectedBackground: BgColor? = null
    var selectedCollaborations: String? = null
    /**
     * Weekday list from the last repeat configuration. When it is non-empty, getIfHasRepeatNext
     * and timePassedApproved take their weekly branches instead of the periodic ones.
     */
    private var selectedDaysWeek: List<Int>? = null
    var selectedStartDate: Date? = null
    /**
     * Hours first, minutes second. It is stored as seconds, so (1, 30) becomes 3600 + 1800 = 5400.
     */
    var selectedDuration: Pair<Int, Int>? = null
    /**
     * Repeat rule in the form "<period>!<until>", built by updateSelectedRepeat. The until part
     * holds "never", "<n>times" or a date in the form "MMM dd, yyyy", and the checks below split
     * on "!" and read index 1.
     */
    var selectedRepeat: String? = null
    var selectedGroup: String? = null
    //placeHolders for safe args
    private var argsSelectedTaskPriority: String? = null
    private var argsSelectedTaskStatus: String? = null
    /**
     * Group position within R.array.groups_array, taken from the groupName argument. It is
     * overwritten by every spinner selection and then used as the groupPosition for list
     * positions, with 0 when null.
     */
    private var argsSelectedTaskPersonalGroup: Int? = null
    private var argsSelectedBackground: String? = null
    private var argsSelectedRepeatString: String? = null
    private var argsSelectedTaskDate: String? = null
    private var argsSelectedReminderString: String? = null
    private var argsTemplateTitle: String? = null
    private var argsTemplateBody: String? = null

    /**
     * Rows keyed by position: 0 is the reminder time, 1 the repeat rule, 2 the duration. Each
     * update resubmits every value in this map. Initial capacity 6; the map grows if more entries
     * are added.
     */
    private var remindersAdapterMap: HashMap<Int, ReminderOptionItem> = HashMap(6)

    private lateinit var premiumRepository: MakePurchaseViewModel
    private var pointsGiven = false
    /**
     * Filled asynchronously in onCreateView, so it reads false until that coroutine finishes.
     * Focus, collaboration, repeat and duration all route to the premium dialog while it is false.
     */
    private var isPurchased = false
    /**
     * Loaded together with isPurchased. It picks "hh:mm a" over "HH:mm" in every date text and the
     * 12-hour clock in the time picker.
     */
    private var isAmPm = false
    private var isIdAvailable = false
    /**
     * When set, the next deleteTask only clears the flag and returns. The navigation listener also
     * clears it whenever this destination becomes current again.
     */
    private var isSkipDelete = false
    /**
     * Set by the save button before popBackStack, so the onPause that follows does not save,
     * delete or schedule a second time.
     */
    private var alreadySaved = false


    /**
     * Lazy, so the file name is fixed at first access with whatever createdTaskId holds at that
     * moment. updateUi also reads this file's existence to decide whether the separator line
     * shows.
     */
    private val collabImageFile1 by lazy {
        File(requireActivity().filesDir, "${createdTaskId}_collab1.jpg")
    }

    private val collabImageFile2 by lazy {
        File(requireActivity().filesDir, "${createdTaskId}_collab2.jpg")
    }

    private val collabImageFile3 by lazy {
        File(requireActivity().filesDir, "${createdTaskId}_collab3.jpg")
    }

    /**
     * Runs on every navigation change. Coming back to this destination clears isSkipDelete, so a
     * skip set before leaving does not carry over. It also trims the trailing checklist row unless
     * that row's text ends in whitespace, and it never removes the only row.
     */
    private val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
        if (destination.id == R.id.addTaskFragment) {
            isSkipDelete = false
        }

        // The last row is looked up through its view holder. When that row is not laid out, the
        // holder is null, editText is null, check is false, and nothing is removed.
        val checkBoxCount = checkBoxAdapter.itemCount
        val lastItemPosition = checkBoxCount - 1
        val lastItemHolder = checkRecyclerView.findViewHolderForLayoutPosition(lastItemPosition)

        if (lastItemPosition != -1) {
            val editText = lastItemHolder?.itemView?.findViewById<EditText>(R.id.check_edit_text_extra)

            // Example: a last row reading "buy" gives true and the row is dropped. A row reading
            // "buy " gives false and it stays. An empty row gives true.
            val check = editText?.text?.isEmpty() == true ||

                    editText?.text?.isNotEmpty() == true && !(editText?.text?.last()?.isWhitespace()
                        ?: false)

            if (check) {
                if (checkBoxCount > 1) {
                    checkBoxAdapter.deleteLastItem()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set here, before onCreateDialog builds the dialog, for
        // R.style.DialogStyle to apply.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.DialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
       // The purchase client is initialised on every view creation. The ownership check runs in
       // the coroutine below, so isPurchased reads false until it completes.
       premiumRepository = MakePurchaseViewModel()
        premiumRepository.initPurchase(requireActivity())
        lifecycleScope.launch {
            isPurchased = premiumRepository.isOwnedProduct()
            isAmPm = userPreferences.isAmPm.firstOrNull() ?: false
        }
        setHasOptionsMenu(true)
        return  inflater.inflate(R.layout.add_task_fragment, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog =  super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // Set some additional behaviors if needed
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            // The sheet's container is looked up by the Material library id each time the dialog
            // is shown. Dragging is turned off and the sheet is forced to expanded, so it cannot
            // be swiped down to a collapsed state.
            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let { bottomSheetLayout ->
                val behavior = BottomSheetBehavior.from(bottomSheetLayout)
                behavior.isDraggable = false // Disable dragging
                behavior.state = BottomSheetBehavior.STATE_EXPANDED // Set initial state
            }
        }

        dialog.window?.setWindowAnimations(-1)
        return dialog
    }


    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            // Get the current time in milliseconds (Unix timestamp)
            val currentTime = System.currentTimeMillis()
            // A missing stored timestamp reads as 0. The difference then always exceeds 30 × 60 ×
            // 1000 = 1,800,000 ms, and a refresh is requested.
            val lastTokenTime = userPreferences.getTokenTimeStamp().firstOrNull() ?: 0L
            val timeDifference = currentTime - lastTokenTime

            // Check if the time difference is greater than 30 minutes
            if (timeDifference > (30 * 60 * 1000)) {
                val user = firebaseAuth.currentUser
                // The timestamp is updated whether or not the refresh succeeds.
                // NetworkManager.token changes only for a successful, non-null token, and nothing
                // happens when no user is signed in.
                user?.getIdToken(true)?.addOnCompleteListener { task ->
                    lifecycleScope.launch {
                        updateTokenTimeStamp(this@AddTaskFragment)
                    }
                    if (task.isSuccessful) {
                        val idToken = task.result?.token
                        if (idToken != null) {
                            NetworkManager.token = idToken
                        }
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            args = AddTaskFragmentArgs.fromBundle(it)

            // A taskId that is missing or not numeric yields null. The sheet then treats itself as
            // creating a new task.
            createdTaskId = args?.taskId?.toIntOrNull()
            argsSelectedTaskPersonalGroup = args?.groupName?.toIntOrNull()
            argsSelectedTaskStatus = args?.status
            argsSelectedReminderString = args?.reminderDate
            argsSelectedRepeatString = args?.repeat
            argsSelectedTaskPriority = args?.priority
            argsSelectedTaskDate = args?.date
            argsSelectedBackground = args?.bgColor
            argsTemplateTitle = args?.title
            argsTemplateBody = args?.body
            // isIdAvailable records only whether a numeric id arrived in the arguments.
            isIdAvailable = createdTaskId != null
        }

        sync = SyncRepository(NetworkManager.getAllDoneApi())

        // When another destination sets the "key" array on this entry's saved state, its first
        // element replaces createdTaskId. If that element is missing or not numeric, the current
        // id is kept.
        findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<Array<String>>(
            "key"
        )
            ?.observe(viewLifecycleOwner) { list ->

                createdTaskId = list.firstOrNull()?.toIntOrNull() ?: createdTaskId

            }

        // Must come before insertTask or getTask further down, because both call into it.
        mainViewModel = MainViewModel(userPreferences, repository, TranslationManager.getTranslatedMap(requireActivity()))

        toolbar = view.findViewById(R.id.add_task_toolbar)

        taskTitleEditText = view.findViewById(R.id.task_title_edit_text)

        taskTitleEditText.apply {
            imeOptions = EditorInfo.IME_ACTION_NEXT
            setRawInputType(InputType.TYPE_CLASS_TEXT)
            inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            isSingleLine = false
        }.also {
            it.focusAndShowKeyboard()
        }

        descriptionEditText = view.findViewById(R.id.task_description_edit_text)

        spinner = view.findViewById(R.id.group_spinner)
        spinnerClick = view.findViewById(R.id.spinner_extra_click)
        arrow = view.findViewById(R.id.group_arrow)

        taskStatus = view.findViewById(R.id.add_task_progress_text)
        taskStatusIcon = view.findViewById(R.id.add_task_progress)

        taskPriority = view.findViewById(R.id.add_task_priority_text)
        taskPriorityIcon = view.findViewById(R.id.add_task_priority)

        container = view.findViewById(R.id.add_task_container)

        tooltipReminder = view.findViewById(R.id.tooltip_reminder)
        tooltipFrame = view.findViewById(R.id.add_task_tooltip_frame)
        tooltipCheckBox = view.findViewById(R.id.tooltip_check_box)
        tooltipColor = view.findViewById(R.id.tooltip_color)
        tooltipStatus = view.findViewById(R.id.tooltip_status)
        tooltipPriority = view.findViewById(R.id.tooltip_priority)

        separationLine = view.findViewById(R.id.add_task_separate)

        reminderRecyclerView = view.findViewById(R.id.add_task_reminder_list)

        parentLayout = view.findViewById(R.id.add_task_constraint)

        scrollView = view.findViewById(R.id.add_task_scroll_view)

        checkRecyclerView = view.findViewById(R.id.task_description_extra)

        timePassedCard = view.findViewById(R.id.time_passed_card)

        collabLayout = view.findViewById(R.id.collab_layout)
        collab1 = view.findViewById(R.id.collab_1)
        collab2 = view.findViewById(R.id.collab_2)
        collab3 = view.findViewById(R.id.collab_3)

        saveButton = view.findViewById(R.id.add_task_save_button)

        NavigationUI.setupWithNavController(
            toolbar,
            findNavController(),
            AppBarConfiguration(findNavController().graph)
        )

        // Menu clicks go to itemSelected. Its Boolean result is returned as the handled flag.
        toolbar.inflateMenu(R.menu.add_task_menu)
        toolbar.setOnMenuItemClickListener {
            itemSelected(it)
        }

        checkBoxAdapter = CheckboxAdapter()

        checkRecyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = checkBoxAdapter
            isNestedScrollingEnabled = false
            overScrollMode = RecyclerView.OVER_SCROLL_NEVER
            itemAnimator = DefaultItemAnimator()
        }

        // Added once the checklist exists: the listener reads it and runs at once for the current
        // destination.
        findNavController().addOnDestinationChangedListener(listener)

        timePassedCard.clickDebounce { timePassedApproved() }

        taskPriority.clickDebounce { showPriorityBottomSheet() }

        taskPriorityIcon.clickDebounce { showPriorityBottomSheet() }

        taskStatus.clickDebounce { showStatusBottomSheet() }

        taskStatusIcon.clickDebounce { showStatusBottomSheet() }

        collab1.clickDebounce { openCollaborationDialog() }

        collab2.clickDebounce { openCollaborationDialog() }

        collab3.clickDebounce { openCollaborationDialog() }

        collabLayout.clickDebounce { openCollaborationDialog() }

        // Save: a task with content is written and positioned. An empty task that was loaded is
        // deleted instead. A pending update is then scheduled and the sheet closes.
        saveButton.clickDebounce {

            if (validateTaskName()) {

                LastOpenedItemHelper.lastItemId = createdTaskId
                updateTaskLocally()
                updateTaskPosition()
            } else if (isLoaded)
                // Empty here means no title, no description text and no checklist row, as checked
                // by validateTaskName.
                deleteTask()

            if (shouldUpdate) {

                createdTaskId?.let { id ->
                    scheduleUpdate(id)
                }

                // The flag is cleared after scheduling, so the onPause that follows does not
                // schedule a second job.
                shouldUpdate = false
            }

            hideSoftKeyboard()
            // Set before popBackStack, because closing the sheet pauses the fragment and onPause
            // checks this flag first.
            alreadySaved = true
            findNavController().popBackStack()

        }

        taskTitleEditText.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {

                // Any change to the title marks the task for a remote update, but only once
                // skippedFirstUpdate is true.
                if (skippedFirstUpdate) {

                    shouldUpdate = true
                }
            }
        })

        descriptionEditText.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Each line of the description is scanned for a "1. " or "* " prefix. A matching
                // prefix is stripped and a numbered or bullet checklist row is added in its place.
                if (!s.isNullOrEmpty()) {

                    val lineCount = descriptionEditText.lineCount

                    // The line bounds come from the EditText layout, so they follow the wrapped
                    // display lines rather than only the newline characters.
                    for (i in 0..<lineCount) {

                        val lineStart = descriptionEditText.layout.getLineStart(i)
                        val lineEnd = descriptionEditText.layout.getLineEnd(i)
                        val line = descriptionEditText.text.toString().substring(lineStart, lineEnd)

                        if (line.startsWith("1. ")) {

                            // setText removes the marker at this line start and fires this watcher
                            // again. The second pass no longer finds the marker, so it does not
                            // loop.
                            descriptionEditText.setText(
                                descriptionEditText.text.toString().removeRange(lineStart, lineStart + 3)
                            )
                            addCheckBoxAndEditText(newTaskIsNumber = true)
                            PlannduAnalytics.log("Add Task", "number_tooltip")

                        } else if (line.startsWith("* ")) {

                            descriptionEditText.setText(
                                descriptionEditText.text.toString().removeRange(lineStart, lineStart + 2)
                            )
                            // The removed range is 2 characters for "* " and 3 for "1. ", matching
                            // the length of each marker.
                            addCheckBoxAndEditText(newTaskIsBullet = true)
                            PlannduAnalytics.log("Add Task", "bullet_tooltip")
                        }
                    }

                    // Editing the description, including the marker removals above, counts as a
                    // change once skippedFirstUpdate is true.
                    if (skippedFirstUpdate) {

                        shouldUpdate = true
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Enter pressed inside a checklist row adds a new row after the focused one, or at the top
        // when the description has focus.
        checkBoxAdapter.enterCallback = {
            addCheckBoxKeyboard()
        }

        // The adapter reports the row position and whether the deletion is the fast kind.
        // deleteCheckBox uses that flag to treat the row as a blank checkbox.
        checkBoxAdapter.deleteCallback = { position: Int, isLast: Boolean ->

            deleteCheckBox(position, isLast)
        }

        // Ticking a box always marks the task for an update. It may also award points once all
        // filled items are checked.
        checkBoxAdapter.tickClicked = {

            onTickClicked(container)
        }

        // When the title gains focus, the checklist's focus position is cleared so no row keeps
        // the cursor.
        taskTitleEditText.setOnFocusChangeListener { _, hasFocus ->

            if (hasFocus) {

                clearListFocus()
            }
        }

        // A tap on empty space moves the cursor to the last checklist row. If there are no rows,
        // it goes to the end of the description.
        parentLayout.clickDebounce {

            focusOnLastAdapterItem()
        }

        // Text the adapter pushes up is appended to the description on a new line.
        checkBoxAdapter.pushToDescription = { string ->

            addTextToDescription(string)
        }

        // The adapter asks for a numbered row when the flag is true and for a bullet row
        // otherwise.
        checkBoxAdapter.addNumberOrBullet = { number ->

            if (number) {

                addCheckBoxAndEditText(newTaskIsNumber = true)
            } else {

                addCheckBoxAndEditText(newTaskIsBullet = true)
            }
        }

        tooltipCheckBox.clickDebounce {

            addCheckBoxAndEditText()
            PlannduAnalytics.log("Add Task", "checkbox_tooltip")
        }

        tooltipPriority.clickDebounce { showPriorityBottomSheet() }

        tooltipColor.clickDebounce { showColorBottomSheet() }

        tooltipStatus.clickDebounce { showStatusBottomSheet() }

        tooltipReminder.clickDebounce {

            // On Android 13 and later, a missing notification permission stops here and a request
            // is launched. The grant callback in setupNotificationsPermissions then does the same
            // save and navigation as below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                if (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    launchNotificationsPermission()

                    return@clickDebounce
                }
            }

            // The task is saved before opening the reminder dialog, which receives only the task
            // id.
            updateTaskLocally()
            showReminderBottomSheet()
        }

        remindersAdapter = SimpleOptionsAdapter()

        reminderRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@AddTaskFragment.context)
            adapter = remindersAdapter
        }.also {
            // Taps on the reminder, repeat and duration rows are routed by option id, 0 to 2, in
            // onReminderSelected.
            remindersAdapter.optionSelectedListener = onReminderSelected()
        }

        ArrayAdapter.createFromResource(
            requireContext(),
            R.array.groups_array,
            R.layout.item_spinner
        ).also { adapter ->

            adapter.setDropDownViewResource(R.layout.item_spinner_dropdown)
            spinner.adapter = adapter
        }

        // Also runs for selections made in code, such as spinner.setSelection in insertTask. Those
        // selections set shouldUpdate as well.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                p0: AdapterView<*>?,
                p1: View?,
                p2: Int,
                p3: Long
            ) {

                // The shown label is lowercased with Locale.ROOT and stored as selectedGroup. The
                // raw position is kept in argsSelectedTaskPersonalGroup.
                val group = p0?.getItemAtPosition(p2).toString().lowercase(Locale.ROOT)

                if (p0 != null) {
                    p0.fixArrowLocation(group, arrow)
                }

                arrow.visibility = View.VISIBLE

                selectedGroup = group

                shouldUpdate = true

                argsSelectedTaskPersonalGroup = p2
                PlannduAnalytics.log("Add Task", "group_changed_add_task")
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        spinnerClick.clickDebounce {

            spinner.performClick()
        }

        // A null id means a new task, which is inserted with the prefilled values. With an id, the
        // existing row is collected at once.
        if (createdTaskId == null) {

            isTaskInserted = true

            val date = Calendar.getInstance()
            val group = argsSelectedTaskPersonalGroup
            val priority = argsSelectedTaskPriority
            val status = argsSelectedTaskStatus
            val taskTitle = argsTemplateTitle
            val taskBody = argsTemplateBody

            // The date argument takes precedence over the reminder argument. If both are null,
            // calendarDate is null and the task starts without a reminder date.
            val calendarDate = if (argsSelectedTaskDate != null) {

                addTaskViewModel.updateCalendarPrepopulate(argsSelectedTaskDate!!, date)
            } else argsSelectedReminderString?.let {

                        // The pattern matches the default java.util.Date toString format. A string
                        // that fails to parse falls back to the current time.
                        val formatter = SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US)
                        try {
                            formatter.parse(it)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Date()
                        }

            }

            // insertTask launches a coroutine, so createdTaskId is still null when onViewCreated
            // continues past this call.
            insertTask(group, priority, status, calendarDate, argsSelectedRepeatString, taskTitle, taskBody, argsSelectedBackground)

        } else {

            getTask()
        }

        // Every emission rebuilds the reminder list from the map. Key 0 is the time, 1 is the repeat
        // and 2 is the duration. Dropping a key removes that row from the list.
        mainViewModel.timePassedFlow.onEach {

            // The reminder row is rebuilt from the current date on every emission. When no date is
            // set, the time and repeat rows are dropped together.
            selectedStartDate?.let {

                updateSelectedDate(it)
            } ?: kotlin.run {

                selectedStartDate = null
                remindersAdapterMap.remove(0)
                remindersAdapterMap.remove(1)
            }

            if (!selectedRepeat.isNullOrEmpty()) {

                val repeatConfig = ReminderParser.repeatingStringToConfig(selectedRepeat)

                // A repeat string that does not parse to a configuration leaves the existing
                // repeat row in the map unchanged.
                repeatConfig?.let {

                    updateSelectedRepeat(it)
                }
            } else {

                selectedRepeat = null
                remindersAdapterMap.remove(1)
            }

            val remindersList = remindersAdapterMap.toList().map { it.second }
            remindersAdapter.submitList(remindersList)

            // The warning card shows only while a start date exists and the current time is
            // strictly after it.
            timePassedCard.isVisible =
                selectedStartDate?.let { checkIfTimePassedForUI(it) } ?: false

        }.observeInLifecycle(this)

        // The permission launcher is registered only on Android 13 and later, matching the only
        // places that launch it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            setupNotificationsPermissions()
        }
    }

    /**
     * Points are awarded at most once per sheet, and only when every checklist item with text is
     * checked, the device is online, and sync exists. Example: 3 filled items with 3 checked
     * awards points for 3, while 2 of 3 does nothing. With no filled items, both counts are 0 and
     * the award path still runs.
     */
    private fun onTickClicked(coordinatorLayout: CoordinatorLayout) {
        shouldUpdate = true
        if (pointsGiven) return

        val pairs = checkBoxAdapter.listOfStrings.filter { it.second?.str?.isNotEmpty() == true }
        val startsWithNum = pairs.size
        val listOfStrings = pairs.filter { it.second?.checked == true }
        val removedGreyedOut = listOfStrings.size
        if (startsWithNum == removedGreyedOut) {
            // Without a connection this returns before pointsGiven is set, so a later tick while
            // online can still award the points.
            if (!networkControl.isConnected()) {
                return
            }
            sync?.let {
                PointsManager.addTicksPoints(userPreferences, it)
                PlannduPointsSnackBar
                    .pointsForTasks(
                        coordinatorLayout,
                        pairs.size
                    ).show()
                pointsGiven = true
            }
        }
    }

    /**
     * Stores the prefilled values in the selected* fields and draws their views. It then inserts
     * the row in a coroutine and starts collecting it only after the id has been assigned.
     */
    private fun insertTask(
        group: Int? = null,
        priority: String? = null,
        status: String? = null,
        preselectedDate: Date? = null,
        preselectedRepeat: String? = null,
        preSelectedtitle: String? = null,
        preSelectedDescription: String? = null,
        preSelectedBgColor: String? = null
    ) {
        // The view model maps the group position, priority string and status string to their
        // values. Null arguments pass straight through to it.
        val groupName = addTaskViewModel.getGroupNameByPosition(group)
        val priorityName =
            addTaskViewModel.getPriorityByString(priority)
        val statusName = addTaskViewModel.getStatusByString(status)
        // Template text wins over whatever the edit texts hold. An empty string is used when
        // neither has a value.
        val title = preSelectedtitle ?: taskTitleEditText.text?.toString() ?: ""
        val description = preSelectedDescription ?: descriptionEditText.text?.toString() ?: ""

        // The spinner is moved only when a group position arrived in the arguments. Its listener
        // then overwrites selectedGroup again with the lowercased label.
        group?.let {
            if (argsSelectedTaskPersonalGroup != null) {
                selectedGroup = groupName
                spinner.setSelection(argsSelectedTaskPersonalGroup!!)
            }
        }
        priority?.let {
            selectedPriority = priorityName
            updatePriority(priorityName)
        }
        status?.let {
            selectedStatus = statusName
            updateStatus(statusName)
        }
        preselectedDate?.let {
            selectedStartDate = preselectedDate
        }
        preSelectedBgColor?.let {
            // valueOf needs an exact enum constant name. Any other string throws
            // IllegalArgumentException.
            selectedBackground = BgColor.valueOf(preSelectedBgColor)
        }

        // getTask reads createdTaskId with !!, so it has to run after the insert result has been
        // stored, inside the same coroutine.
        lifecycleScope.launch {
            createdTaskId = mainViewModel.insertOrReplace(
                taskId = null,
                name = title,
                description = description,
                groups = selectedGroup,
                bgColor = selectedBackground ?: BgColor.WHITE,
                taskStatus = selectedStatus,
                taskPriority = selectedPriority,
                collaboratorIds = null,
                date = selectedStartDate,
                repeat = preselectedRepeat,
                // hours and minutes converted to seconds
                duration = this@AddTaskFragment.selectedDuration?.let {
                    (it.first * 60 * 60) + (it.second * 60)
                },
            )?.toInt()
            getTask()
        }
    }

    private fun getTask() {
        lifecycleScope.launch {
            // Throws if the insert returned null. The flow stays collected for the lifecycleScope,
            // so every emitted change loads the fields and redraws the UI.
            mainViewModel.getTask(
                createdTaskId!!
            ).collect(GetTaskCollector(this@AddTaskFragment, lifecycleScope))
        }
    }

    /**
     * Applies one loaded task to the views: colour, status, priority, collaborators and the
     * reminder rows. It also re-registers or cancels the alarm and places the focus. The duration
     * row comes from selectedDuration, not from the task, so only a duration already held by this
     * fragment is shown.
     */
    fun updateUi(task: Task) {
        updateBgColor(task.bgColor)
        updateStatus(task.status)
        updatePriority(task.priority)
        updateCollaboration(task.collaboratorId)

        task.startDate?.also {
            updateSelectedDate(it)
        } ?: kotlin.run {
            selectedStartDate = null
            remindersAdapterMap.remove(0)
            remindersAdapterMap.remove(1)
        }

        selectedDuration?.also {
            updateSelectedDuration(it.first, it.second)
        }

        if (task.repeat.isNullOrEmpty()) {
            selectedRepeat = null
            remindersAdapterMap.remove(1)
        } else {
            ReminderParser.repeatingStringToConfig(task.repeat)?.also {
                updateSelectedRepeat(it)
            }
        }

        val itemsList = remindersAdapterMap.toList().map { it.second }
        // The separator is hidden only when there are no reminder rows and the first collaborator
        // image file does not exist.
        separationLine.visibility =
            if (itemsList.isEmpty() && collabImageFile1.exists().not()) View.INVISIBLE else View.VISIBLE
        remindersAdapter.submitList(itemsList)

        timePassedCard.isVisible = selectedStartDate?.let { date ->
            checkIfTimePassedForUI(date)
        } == true

        // Runs on every update, so each loaded task re-registers its alarm, or cancels it when
        // there is no date or the date has passed.
        addReminderIfHasAll()

        // An empty title gets the focus. Otherwise an empty description does. Otherwise the title
        // keeps the focus with the cursor moved to its end.
        if (task.title?.isEmpty() == true) {
            taskTitleEditText.requestFocus()
        } else {
            if (task.task?.isEmpty() == true) {
                descriptionEditText.requestFocus()
            } else {
                if (task.title?.isEmpty() != true) {
                    taskTitleEditText.requestFocus()
                    taskTitleEditText.setSelection((taskTitleEditText.text ?: "").toString().length)
                }
            }
        }
    }

    /**
     * Marks the last checklist row as focused and redraws it so it can take the cursor. With no
     * rows, the cursor goes to the end of the description.
     */
    private fun focusOnLastAdapterItem() {
        if (checkBoxAdapter.data.size > 0) {
            checkBoxAdapter.currentFocusPosition = checkBoxAdapter.data.lastIndex
            checkBoxAdapter.notifyItemChanged(checkBoxAdapter.currentFocusPosition!!)
        } else {
            descriptionEditText.requestFocus()
            val length: Editable? = descriptionEditText.text
            if (length != null && length.isNotEmpty()) {
                descriptionEditText.setSelection(length.toString().length)
            }
        }
    }

    /**
     * Option ids 0, 1 and 2 are the reminder time, the repeat rule and the duration, the same keys
     * used in remindersAdapterMap.
     */
    private fun onReminderSelected() = object : SimpleOptionsAdapter.OptionSelectedListener {

            override fun onOptionSelected(position: Int, option: ReminderOptionItem) {
                // Reminders need the notification permission on Android 13 and later
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(
                            requireActivity(),
                            android.Manifest.permission.POST_NOTIFICATIONS
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        launchNotificationsPermission()
                        return
                    }
                }
                when (option.id) {
                    0 -> showDatePicker()
                    1 -> showRepeatPicker()
                    2 -> showDurationPicker()
                }
            }

            // Cancelling a row clears its state, redraws the list from the map and saves the task.
            // For ids 0 and 1, cancelOptions also cancels the alarm through addReminderIfHasAll.
            override fun onOptionCancel(position: Int, option: ReminderOptionItem) {
                cancelOptions(option.id)

                remindersAdapter.submitList(remindersAdapterMap.toList().map { it.second })
                updateTaskLocally()
            }

        }

    /**
     * Non-empty text is appended after a newline, or becomes the whole description if the
     * description is empty, and the cursor moves to the end. Empty text only asks the keyboard to
     * show.
     */
    private fun addTextToDescription(str: String) {
        if (str.isNotEmpty()) {
            if (descriptionEditText.text?.isNotEmpty() == true)
                descriptionEditText.setText(descriptionEditText.text.toString() + "\n" + str)
            else
                descriptionEditText.setText(str)

            descriptionEditText.setSelection(descriptionEditText.length())
        } else {
            (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(
                descriptionEditText, InputMethodManager.SHOW_IMPLICIT
            )
        }
    }

    private fun clearListFocus() {
        checkRecyclerView.post {
            checkBoxAdapter.currentFocusPosition?.let {
                checkBoxAdapter.notifyItemChanged(it)
            }
        }
        checkBoxAdapter.currentFocusPosition = null
    }

    /**
     * Handles Enter in the checklist. The new row copies the bullet or number type of the focused
     * row, using row 0 when nothing is focused. It goes to the top when the description has focus
     * and after the focused row otherwise.
     */
    private fun addCheckBoxKeyboard() {
        shouldUpdate = true

        val nodeTypeOnPosition =
            checkBoxAdapter.getItemViewType(checkBoxAdapter.currentFocusPosition ?: 0)

        // The new item takes the type of the focused one
        val newNode = when (nodeTypeOnPosition) {
            // A bullet makes a bullet item and a number a numbered one; any other type makes a plain
            // item.
            TYPE_BULLET -> {
                StringNode(View.generateViewId(), "", isBullet = true,)
            }

            TYPE_NUMBER -> {
                StringNode(View.generateViewId(), "", isNumber = true,)
            }

            else -> {
                StringNode(
                    View.generateViewId(), "",
                )
            }
        }

        // Rebuilds data from listOfStrings before the index-based inserts below, so both lists
        // hold the same entries at each position.
        prepopulateItemsSync()

        if (descriptionEditText.hasFocus()) {
            addCheckBoxInFirstPlace(newNode)
        } else {
            addCheckBoxItem(newNode)
            // Scrolls by 56 dp so the added row comes into view.
            scrollView.scrollBy(0, 56.getPx())
        }

        // Numbered rows are renumbered after any numbered insert, because the new row shifts the
        // numbers of every later row.
        if (newNode.isNumber) {
            checkBoxAdapter.updateCountersForNumberTicks()
            checkBoxAdapter.notifyNumbersChangedOnly()
        }
    }

    /**
     * Adds a plain, bullet or numbered checklist row from the toolbar or from a description
     * marker. An empty description is hidden first, so the list takes its place.
     */
    private fun addCheckBoxAndEditText(newTaskIsBullet: Boolean = false, newTaskIsNumber: Boolean = false) {
        shouldUpdate = true
        if (descriptionEditText.text?.length == 0) {
            descriptionEditText.visibility = View.GONE
        }

        prepopulateItemsSync()

        val newNode = when {
            newTaskIsBullet -> {
                StringNode(View.generateViewId(), "", isBullet = true,)
            }
            newTaskIsNumber -> {
                StringNode(View.generateViewId(), "", isNumber = true,)
            }
            else -> {
                StringNode(
                    View.generateViewId(), "",
                )
            }
        }

        // With a text field focused and no rows yet, the new row goes to index 0 with an empty
        // text row at index 1. The range insert covers both, and focus moves to row 0.
        if ((descriptionEditText.hasFocus() && checkBoxAdapter.data.isEmpty()) || (taskTitleEditText.hasFocus() && checkBoxAdapter.data.isEmpty()) ) {
            checkBoxAdapter.listOfStrings.add(0, Pair(null, newNode))
            checkBoxAdapter.listOfStrings.add(1, Pair("", null))
            checkBoxAdapter.data.add(
                0, CheckboxType(
                    View.generateViewId(),
                    newNode,
                    ""
                )
            )
            checkBoxAdapter.data.add(
                1, CheckboxType(
                    View.generateViewId(),
                    null,
                    ""
                )
            )
            checkBoxAdapter.notifyItemRangeInserted(0, 2)
            checkBoxAdapter.currentFocusPosition = 0
            checkBoxAdapter.notifyItemChanged(0)
        } else if ((descriptionEditText.hasFocus() && checkBoxAdapter.data.isNotEmpty()) || (taskTitleEditText.hasFocus() && checkBoxAdapter.data.isNotEmpty())) {
            // With a text field focused and rows already present, the new row goes on top.
            addCheckBoxInFirstPlace(newNode)
        } else {
            // With neither field focused, an empty list gets the same checkbox plus empty text
            // pair. A non-empty list gets the row after the focused one, or before the last row
            // when none is focused.
            if (checkBoxAdapter.data.isEmpty()) {
                checkBoxAdapter.listOfStrings.add(Pair(null, newNode))
                checkBoxAdapter.listOfStrings.add(Pair("", null))
                checkBoxAdapter.data.add(
                    CheckboxType(
                        View.generateViewId(),
                        newNode,
                        ""
                    )
                )
                checkBoxAdapter.data.add(
                    CheckboxType(
                        View.generateViewId(),
                        null,
                        ""
                    )
                )
                checkBoxAdapter.notifyItemRangeInserted(0, 2)
                checkBoxAdapter.currentFocusPosition = 0
                checkBoxAdapter.notifyItemChanged(0)
            } else {
                addCheckBoxItem(newNode)
                scrollView.scrollBy(0, 54.getPx())
            }
        }

        if (newTaskIsNumber) {
            checkBoxAdapter.updateCountersForNumberTicks()
            checkBoxAdapter.notifyNumbersChangedOnly()
        }
    }

    /**
     * Inserts the node at index 0 in both lists and gives it the focus. No trailing text row is
     * added here.
     */
    private fun addCheckBoxInFirstPlace(newNode: StringNode) {
        checkBoxAdapter.listOfStrings.add(0, Pair(null, newNode))
        checkBoxAdapter.data.add(0, CheckboxType(View.generateViewId(), newNode, ""))
        checkBoxAdapter.notifyItemInserted(0)
        checkBoxAdapter.currentFocusPosition = 0
        checkBoxAdapter.notifyItemChanged(0)
    }

    /**
     * Places a new checkbox relative to the focused row and moves the focus to it. When nothing is
     * focused, it goes just before the last row.
     */
    private fun addCheckBoxItem(newNode: StringNode) {
        var currentPosition = checkBoxAdapter.currentFocusPosition
        var currentSize = checkBoxAdapter.data.size


        // Example: with 3 rows and no focus, the row goes to index 2, the old last row moves to 3,
        // and focus becomes 3 − 1 = 2, which is the new row.
        if (currentPosition == null) {
            currentPosition = currentSize - 1
            checkBoxAdapter.listOfStrings.add(currentPosition, Pair(null, newNode))
            checkBoxAdapter.data.add(currentPosition, CheckboxType(View.generateViewId(), newNode,""))
            checkBoxAdapter.notifyItemInserted(currentPosition)
            checkBoxAdapter.currentFocusPosition = currentSize - 1
            checkBoxAdapter.notifyItemChanged(checkBoxAdapter.currentFocusPosition!!)
        }

        else {
            // With focus at p, the new row goes to p + 1.
            checkBoxAdapter.listOfStrings.add(currentPosition + 1, Pair(null, newNode))
            checkBoxAdapter.data.add(currentPosition + 1, CheckboxType(View.generateViewId(), newNode,""))

            checkBoxAdapter.notifyItemInserted(currentPosition + 1)

            // A new checkbox added as the last row gets an empty text row appended after it
            if (checkBoxAdapter.getItemViewType(checkBoxAdapter.data.size - 1) == TYPE_EDIT_TEXT) {
            } else if (currentPosition + 1 == checkBoxAdapter.data.size - 1) {
                checkBoxAdapter.listOfStrings.add(currentPosition + 1 + 1, Pair("", null))
                checkBoxAdapter.data.add(currentPosition + 1 + 1, CheckboxType(View.generateViewId(),null,""))
                checkBoxAdapter.notifyItemInserted(currentPosition + 1 + 1)
            }




            // The focus change is posted, so it runs after the inserts above have been dispatched
            // to the RecyclerView.
            checkRecyclerView.post {
                checkBoxAdapter.currentFocusPosition = currentPosition + 1
                checkBoxAdapter.notifyItemChanged(checkBoxAdapter.currentFocusPosition!!)

            }
        }
    }

    /**
     * Handles a backspace reported by a row. An empty text row is removed, a text row starting
     * with a newline loses that newline, and a blank checkbox is removed with its neighbours
     * merged. The final block restores the description once the list is empty.
     */
    private fun deleteCheckBox(it: Int, fast: Boolean) {
        shouldUpdate = true
        prepopulateItemsSync()

        val str = checkBoxAdapter.listOfStrings[it].first
        var node: StringNode? = null
        var boxComparison: StringNode? = null
        // In the fast case the row's node is swapped for a blank node with the same id. That
        // always routes to the blank-checkbox branch below, which removes the row.
        if (fast) {
            boxComparison = checkBoxAdapter.listOfStrings[it].second
            node = StringNode(boxComparison?.id ?: View.generateViewId(), "")
        } else {
            node = checkBoxAdapter.listOfStrings[it].second
        }


        if (str != null && str.isEmpty() && node == null) { // when user backspaces on an empty cb

            // The last row is kept in place; only the focus moves back to the row above it.
            if (it != checkBoxAdapter.data.lastIndex) {
                checkBoxAdapter.listOfStrings.removeAt(it)
                checkBoxAdapter.data.removeAt(it)
                checkBoxAdapter.notifyItemRemoved(it)
            }

            checkBoxAdapter.currentFocusPosition = it - 1
            checkBoxAdapter.notifyItemChanged(checkBoxAdapter.currentFocusPosition!!)
            checkBoxAdapter.updateCountersForNumberTicks()
            checkBoxAdapter.notifyNumbersChangedOnly()
            return



        } else if (str != null && str.isNotEmpty() && node == null && str.startsWith("\n")) {

            // Example: a text row holding "\nnotes" becomes "notes" in both lists, under the same
            // row id.
            checkBoxAdapter.listOfStrings[it] = Pair(str.replaceFirst("\n", ""), node)
            checkBoxAdapter.data[it] =
            CheckboxType(checkBoxAdapter.data[it].id, node, str.replaceFirst("\n", ""))
            checkBoxAdapter.notifyItemChanged(it)



        } else if (node != null && node.str.isNullOrEmpty()) { // blank checkbox is removed and its neighbours merged

            // The blank checkbox is removed first, so index it now points at the row that followed
            // it.
            checkBoxAdapter.listOfStrings.removeAt(it)
            checkBoxAdapter.data.removeAt(it)
            checkBoxAdapter.notifyItemRemoved(it)



            // Between two rows, two text rows that now touch are merged into one. At the top, a
            // following text row is moved back into the description.
            when {
                it > 0 && it < checkBoxAdapter.data.size -> {
                    mergeAfterDeleted(it)
                }
                it == 0 && checkBoxAdapter.data.size > 0 && checkBoxAdapter.data[it].stringNode == null -> {
                    mergeWhenFirstItem(it)
                }
            }

            // At index 0 the focus position is left as it was before the removal.
            if (it > 0) {
                checkBoxAdapter.currentFocusPosition = it - 1
            }
            checkBoxAdapter.notifyItemChanged(checkBoxAdapter.currentFocusPosition!!)
            checkBoxAdapter.updateCountersForNumberTicks()
            checkBoxAdapter.notifyNumbersChangedOnly()



        }
        // Once every row is gone, the focus is cleared. An empty description is shown again and
        // given the cursor.
        if (checkBoxAdapter.data.isEmpty()) {
            checkBoxAdapter.currentFocusPosition = null
            if(descriptionEditText.text?.isEmpty() == true) {
                descriptionEditText.visibility = View.VISIBLE
                descriptionEditText.requestFocus()
                descriptionEditText.setSelection(descriptionEditText.length())
            }
        }
    }

    /**
     * Helper method to merge a selected content with the top level description.
     *
     * @param  index    position selected
     *
     */
    private fun mergeWhenFirstItem(index: Int) {
        descriptionEditText.visibility = View.VISIBLE
        // The row's text is handed to addTextToDescription, so it lands after a newline when the
        // description already has text.
        val str = checkBoxAdapter.data[index].extraEditText
        checkBoxAdapter.data.removeAt(index)
        checkBoxAdapter.listOfStrings.removeAt(index)
        checkBoxAdapter.notifyItemRemoved(index)

        descriptionEditText.requestFocus()

        addTextToDescription(str)
    }

    /**
     * Helper method to merge two list items into one when an item is deleted.
     *
     * @param  index    position selected
     *
     */
    private fun mergeAfterDeleted(index: Int) {
        val prevIndex = index - 1
        val newPrevItem = checkBoxAdapter.data[prevIndex]
        val newCurrItem = checkBoxAdapter.data[index]
        // Only two text rows are merged. Example: "a" and "b" become "a\nb" at the earlier index.
        // "a" and "" become just "a", because the separator is dropped for empty text.
        if(newPrevItem.stringNode == null && newCurrItem.stringNode == null){
            val origMergeStr = newPrevItem.extraEditText
            val currMergeStr = newCurrItem.extraEditText
            val separator = if(currMergeStr.isEmpty()) "" else "\n"

            checkBoxAdapter.data.set(prevIndex, CheckboxType(newPrevItem.id, null, origMergeStr + separator + currMergeStr))
            checkBoxAdapter.listOfStrings.set(prevIndex, Pair(origMergeStr + separator + currMergeStr, null))
            checkBoxAdapter.data.removeAt(index)
            checkBoxAdapter.listOfStrings.removeAt(index)

            checkBoxAdapter.notifyItemRemoved(index)
            checkBoxAdapter.notifyItemChanged(prevIndex)
        }
    }

    /**
     * Helper method to get the current selected option and clear it.
     *
     * @param option  option to delete.
     */
    private fun cancelOptions(option: Int) {
        shouldUpdate = true
        // Id 0 clears the date and the repeat rule, since a repeat needs a start date. Id 1 clears
        // only the repeat. Any other id clears the duration.
        when(option) {
            0 -> {
                selectedStartDate = null
                selectedRepeat = null
                selectedDaysWeek = null
                remindersAdapterMap.remove(0)
                remindersAdapterMap.remove(1)
                // With no start date left, this call cancels the pending notification and alarm
                // for the task.
                addReminderIfHasAll()
            }
            1 -> {
                selectedRepeat = null
                selectedDaysWeek = null
                remindersAdapterMap.remove(1)
                addReminderIfHasAll()
            }
            else -> {
                selectedDuration = null
                remindersAdapterMap.remove(2)
            }
        }
    }

    /**
     * Helper method to prepopulate a note if has any checkable item synchronously.
     */
    private fun prepopulateItemsSync() {
        // Each data row is rebuilt from the pair at the same index, with a fresh view id and the
        // text defaulting to "". If listOfStrings is longer, the extra pairs are appended. If data
        // is longer, the extra rows are left as they are.
        if(checkBoxAdapter.data.size > 0) {
            checkBoxAdapter.listOfStrings.forEachIndexed { i, it ->
                if(checkBoxAdapter.data.size > i) {
                    checkBoxAdapter.data.set(i, CheckboxType(View.generateViewId(), it.second, it.first ?: ""))
                } else {
                    checkBoxAdapter.data.add(CheckboxType(View.generateViewId(), it.second, it.first ?: ""))
                }
            }
        }
    }

    /**
     * Method to check if the user set a task title, a description or a checklist item.
     * @return true if there's a valid title, description or checklist item. Otherwise false.
     */
    private fun validateTaskName(): Boolean {
        // Any non-empty title or description counts, including whitespace only. Any checklist row
        // also counts, even an empty one.
        return taskTitleEditText.text?.toString().isNullOrEmpty().not()  ||
                descriptionEditText.text?.toString().isNullOrEmpty().not() || checkBoxAdapter.data.isNotEmpty()
    }

    /**
     * Helper method to get and set the background color based on the selected.
     * @param bgColor Selected color. If null, nothing changes.
     */
    internal fun updateBgColor(bgColor: BgColor?) {
        // The container and toolbar take the colour itself. The tooltip bar and the separator take
        // the bar and stroke variants from ColorsHelper.
        bgColor?.let { color ->
            val colorId = color.resId
            container.setBackgroundColor(ContextCompat.getColor(requireContext(), colorId))

            val strokeColor = ColorsHelper.getStrokeColors(requireContext(), colorId)
            val bottomBarColor = ColorsHelper.getBottomBarColors(requireContext(), colorId)
            val toolbarColor = ContextCompat.getColor(requireContext(), colorId)

            tooltipFrame.setBackgroundColor(bottomBarColor)
            separationLine.setBackgroundColor(strokeColor)

            toolbar.setBackgroundColor(toolbarColor)
        }
    }

    private fun updateCollaboration(collaborationIds : String?){
        // With no ids, all three avatars are hidden and the reminder list keeps only its 64 px
        // bottom padding.
        if(collaborationIds.isNullOrEmpty()) {
            collab1.visibility = View.GONE
            collab2.visibility = View.GONE
            collab3.visibility = View.GONE
            reminderRecyclerView.setPadding(0, 0, 0, getPx(64))
            return
        }

        // The count is the number of comma-separated parts, so "x,y" gives 2 and a trailing comma
        // adds an empty part. More than 3 parts hides every avatar and returns.
        val collabTotal = if (collaborationIds.contains(",")) collaborationIds.split(",").size else 1

        when(collabTotal){
            1 ->{
                collab1.visibility = View.VISIBLE
                collab2.visibility = View.GONE
                collab3.visibility = View.GONE
            }
            2 ->{
                collab1.visibility = View.VISIBLE
                collab2.visibility = View.VISIBLE
                collab3.visibility = View.GONE
            }
            3->{
                collab1.visibility = View.VISIBLE
                collab2.visibility = View.VISIBLE
                collab3.visibility = View.VISIBLE
            }
            else ->{
                collab1.visibility = View.GONE
                collab2.visibility = View.GONE
                collab3.visibility = View.GONE
                reminderRecyclerView.setPadding(0, 0, 0, getPx(64))

                return
            }
        }

        // With one to three collaborators, the reminder list gets 20 px of top padding so it
        // clears the avatar row.
        reminderRecyclerView.setPadding(0, getPx(20), 0, getPx(64))

        val collab = collabImageFile1

            // Avatar 1 is first set up from the whole id string, before the entries are split.
            setupCollaborator(
                collaborationIds,
                collab,
                collab1
            )

        if (!collaborationIds.isNullOrEmpty()) {
            // Keep only entries of the form "[email!task]"
            val collaborators = arrayListOf<String>()
            // Comma-separated entries are kept only if they contain "!", "[" and "]". A single
            // entry without a comma is kept as is.
            if(collaborationIds.contains(",")) {
                collaborationIds.split(",").filter { it.isNotEmpty() }.forEach { cId ->
                    if (cId.contains("!")) {
                        if (cId.contains("[") && cId.contains("]")) {
                            collaborators.add(cId)
                        }
                    }
                }
            }else
                collaborators.add(collaborationIds)


            // Entries at index 2 and beyond all go to the third avatar, so a later entry replaces
            // the image loaded for an earlier one.
            collaborators.forEachIndexed { index,  nCId ->
                when(index){
                    0->{
                        val collab = collabImageFile1
                        setupCollaborator(
                            nCId,
                            collab,
                            collab1
                        )

                        collab1.visibility = View.VISIBLE
                        collab2.visibility = View.GONE
                        collab3.visibility = View.GONE

                    }
                    1 -> {
                        val collab = collabImageFile2
                        setupCollaborator(
                            nCId,
                            collab,
                            collab2
                        )

                        collab1.visibility = View.VISIBLE
                        collab2.visibility = View.VISIBLE
                        collab3.visibility = View.GONE

                    }
                    else -> {
                        val collab = collabImageFile3
                        setupCollaborator(
                            nCId,
                            collab,
                            collab3
                        )

                        collab1.visibility = View.VISIBLE
                        collab2.visibility = View.VISIBLE
                        collab3.visibility = View.VISIBLE

                    }
                }
            }
        } else {
            collab1.visibility = View.GONE
            collab2.visibility = View.GONE
            collab3.visibility = View.GONE
        }
    }

    private fun setupCollaborator(collaborationIds : String, collab : File, collabImage : ShapeableImageView){
        // Example: "[e1!7]" gives email "e1" and task "7". Without brackets, both substring calls
        // keep the whole text, so "e1!7" parses the same way.
        val string = collaborationIds.substringAfter("[").substringBefore("]")
        val arr = string.split("!")
        val email = arr[0]
        val task = arr.getOrNull(1)

        // An image file that already exists is shown directly, and an entry without an id hides its
        // avatar. Otherwise it is fetched on the IO dispatcher.
        if(collab.exists()) {
            showCollaboratorImage(collab, collabImage)
        } else if (task == null) {
            collabImage.visibility = View.GONE
        } else {
            // Runs in GlobalScope on the IO dispatcher, so the download is not tied to this
            // fragment's lifecycle. The image or the hide is posted back on Main.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val resultFile = sync?.getCollabProfilePic(email, task, collab)

                    launch(Dispatchers.Main) {
                        if (resultFile != null) {
                            showCollaboratorImage(resultFile, collabImage)
                        }
                    }
                } catch (e: Exception) {
                    Timber.e("collab error ${e.message}")

                    launch(Dispatchers.Main) {
                        collabImage.visibility = View.GONE
                    }
                }
            }
        }
    }


    fun updatePriority(priority: TaskPriority?){
        // A null priority hides both the icon and the label. It then falls to the else branch,
        // which only logs.
        taskPriorityIcon.visibility = if(priority != null) View.VISIBLE else View.GONE
        taskPriority.visibility = if(priority != null) View.VISIBLE else View.GONE

        // Each known priority sets a matching icon tint and label text.
        when(priority){
            TaskPriority.LOW ->{
                taskPriorityIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.icon_todo))
                taskPriority.text = getString(R.string.priority_low)
            }
            TaskPriority.MEDIUM ->{
                taskPriorityIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.icon_medium))
                taskPriority.text = getString(R.string.priority_medium)
            }
            TaskPriority.HIGH ->{
                taskPriorityIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.icon_high))
                taskPriority.text = getString(R.string.priority_high)
            }
            TaskPriority.CRITICAL ->{
                taskPriorityIcon.setColorFilter(ContextCompat.getColor(requireContext(), R.color.icon_critical))
                taskPriority.text = getString(R.string.priority_critical)
            }
            else ->{
                Timber.e("Wrong TaskPriority")
            }
        }
    }


    fun updateStatus(status: TaskStatus?) {
        // A null status hides both views. The when then only logs it.
        taskStatusIcon.isVisible = status != null
        taskStatus.isVisible = status != null
        when (status) {
            TaskStatus.TODO -> {
                taskStatusIcon.setColorFilter(
                    ContextCompat.getColor(requireContext(), R.color.icon_todo)
                )
                taskStatus.text = getString(R.string.to_do)
            }

            TaskStatus.IN_PROGRESS -> {
                taskStatusIcon.setColorFilter(
                    ContextCompat.getColor(requireContext(), R.color.icon_progress)
                )
                taskStatus.text = getString(R.string.in_progress)
            }

            TaskStatus.DONE -> {
                taskStatusIcon.setColorFilter(
                    ContextCompat.getColor(requireContext(), R.color.icon_done)
                )
                taskStatus.text = getString(R.string.done)
            }

            else -> Timber.d("empty status")
        }
    }

    private fun itemSelected(item: MenuItem): Boolean {
        // Returns true for the actions handled here. The focus branch and the empty share and copy
        // cases return false.
        when (item.itemId) {
            R.id.menu_focus_main -> {
                lifecycleScope.launch {
                    // Premium users with a saved task open the focus screen for that id. Others
                    // are sent to the premium dialog. With no id yet, nothing happens.
                    if (isPurchased) {
                        val taskId = createdTaskId ?: return@launch
                        PlannduAnalytics.log("Add Task", "focus_add_task")
                        findNavController().safeNavigate(
                            AddTaskFragmentDirections.actionAddTaskFragmentToFocusFragment(taskId.toString())
                        )
                    } else {
                        PlannduAnalytics.log("Add Task", "ad_focus_add_task")
                        findNavController().safeNavigate(
                            AddTaskFragmentDirections.actionAddTaskFragmentToPremiumDialog()
                        )
                    }
                }
                return false
            }

            R.id.menu_delete_main -> {
                showDeleteAlert()
            }

            R.id.menu_share_main -> {
                PlannduAnalytics.log("Add Task", "share_add_task")
                // The description text and the checklist pairs are combined into one body string.
                // When both it and the title are empty, a toast is shown instead of sharing.
                val allTicksAndTextsCombined = addTaskViewModel.getAllTicksAndTextsCombined(
                    descriptionEditText.text?.toString() ?: "", checkBoxAdapter.listOfStrings
                )
                val taskTitle = taskTitleEditText.text?.toString() ?: ""
                if (allTicksAndTextsCombined.isEmpty() && taskTitle.isEmpty()) {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.empty_share),
                        Toast.LENGTH_SHORT
                    ).show()
                    return false
                }
                // A throwaway Task is built only to get the bodyFormatted text for the share
                // intent. Its id is 0 and it is never saved.
                val task = Task(
                    0,
                    1,
                    "",
                    taskTitleEditText.text?.toString() ?: "",
                    addTaskViewModel.getAllTicksAndTextsCombined(
                        descriptionEditText.text?.toString() ?: "", checkBoxAdapter.listOfStrings
                    ),
                    null, null, null, null, null, null, null, null, null,
                    null, null, null, null, null
                )
                ShareCompat.IntentBuilder(requireContext())
                    .setType("text/plain")
                    .setText(task.bodyFormatted)
                    .setChooserTitle(R.string.share_title)
                    .startChooser()
            }

            R.id.menu_copy_main -> {
                val taskTitle = taskTitleEditText.text?.toString() ?: ""

                val bodyText = addTaskViewModel.getAllTicksAndTextsCombined(
                    descriptionEditText.text?.toString() ?: "",
                    checkBoxAdapter.listOfStrings
                )

                if (taskTitle.isEmpty() && bodyText.isEmpty()) {
                    Toast.makeText(
                        requireActivity(), getString(R.string.nothing_to_copy), Toast.LENGTH_SHORT
                    ).show()
                    return false
                }
                // The current sheet is saved first. The copy is then inserted as a new row with a
                // null id, taking the same fields.
                updateTaskLocally()

                val appContext = requireActivity().applicationContext
                // Runs in GlobalScope, so the insert, the position and the work request continue
                // after navigateUp closes the sheet just below.
                GlobalScope.launch(Dispatchers.Main) {
                    val insertOrReplace = mainViewModel.insertOrReplace(
                        null,
                        taskTitleEditText.text?.toString() ?: "",
                        addTaskViewModel.getAllTicksAndTextsCombined(
                            descriptionEditText.text?.toString() ?: "", checkBoxAdapter.listOfStrings
                        ),
                        selectedGroup,
                        selectedBackground ?: BgColor.WHITE,
                        selectedStatus,
                        selectedPriority,
                        null,
                        selectedStartDate,
                        selectedRepeat,
                        selectedDuration?.let { (hours, minutes) ->
                            val minutesTotal = hours * 60 + minutes  // Convert hours to minutes and add remaining minutes
                            val seconds = 0 // Assuming seconds is always zero
                            (minutesTotal * 60) + seconds
                        }
                    )

                    // The copy is placed in the current group position, or 0 when there is none,
                    // using the new row id.
                    mainViewModel.addNewItemPosition(
                        groupPosition = argsSelectedTaskPersonalGroup ?: 0,
                        childId = insertOrReplace!!.toInt(),
                        date = selectedStartDate,
                        priority = selectedPriority,
                        status = selectedStatus
                    )

                    // The worker runs only while a network connection is available. It receives
                    // the copy's id as the "task_id" string.
                    val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()

                    val data = Data.Builder()
                        .putString("task_id", insertOrReplace.toString())
                        .build()

                    val updateTaskRequest = OneTimeWorkRequestBuilder<UpdateTaskWorker>()
                        .setConstraints(constraints)
                        .setInputData(data)
                        .build()

                    WorkManager.getInstance(appContext)
                        .beginWith(updateTaskRequest)
                        .enqueue()
                }
                Toast.makeText(
                    requireActivity(), getString(R.string.duplicated), Toast.LENGTH_SHORT
                ).show()
                // The sheet closes at once, while the copy is still being written by the coroutine
                // above.
                findNavController().navigateUp()
                PlannduAnalytics.log("Add Task", "duplicate_add_task")
            }

            R.id.menu_collaborate_main -> {
                openCollaborationDialog()
            }

            else -> return false
        }
        return true
    }

    private fun openCollaborationDialog() {
        lifecycleScope.launch {
            // The yellow and green mode preferences are read first and passed on to the dialog.
            val isYellowMode = userPreferences.getIsYellowMode().firstOrNull() ?: false
            val isGreenMode = userPreferences.getIsGreenMode().firstOrNull() ?: false
            if (isPurchased) {
                val collaborators = addTaskViewModel.parseCollaborationEmails(selectedCollaborations)
                // Both callbacks save the task locally; the first invites the added emails, the
                // second removes the collaborators taken out.
                val customDialog = CollaboratorDialog(
                    requireContext(),
                    { emails ->
                        CollaborationInviteCallback(this@AddTaskFragment).invoke(emails)
                        updateTaskLocally()
                    },
                    { removed ->
                        CollaborationDeleteHandler(this@AddTaskFragment).invoke(removed)
                        updateTaskLocally()
                    },
                )
                customDialog.showAlertDialog(
                    collaborators,
                    isYellowMode,
                    isGreenMode
                ).show()

                PlannduAnalytics.log(
                    "Add Task",
                    "collab_add_task"
                )

            } else {
                // Leaving for the premium dialog pauses this fragment. An empty loaded task would
                // be deleted then, so the skip flag makes that deleteTask only clear itself.
                if (!validateTaskName()) {
                    isSkipDelete = true
                    Timber.d("WE ARE GOING TO COLLAB AND TASK IS ABOUT TO DELETE")
                }
                PlannduAnalytics.log(
                    "Add Task",
                    "ad_collab_add_task"
                )
                findNavController().safeNavigate(AddTaskFragmentDirections.actionAddTaskFragmentToPremiumDialog())
            }
        }
    }

    private fun showColorBottomSheet() {
        // Saves first, because the colour dialog receives only the id. shouldUpdate is set even
        // when there is no id and no navigation happens.
        updateTaskLocally()
        createdTaskId?.let {
            findNavController().safeNavigate(
                AddTaskFragmentDirections.actionAddTaskFragmentToChangeColorDialog(
                    arrayOf(it.toString())
                )
            )
        }
        shouldUpdate = true
        PlannduAnalytics.log(
            "Add Task",
            "color_add_task"
        )
    }

    private fun showReminderBottomSheet() {
        // Unlike its neighbours, this does not save the task; both callers call updateTaskLocally
        // just before. The id goes as a one-element array, together with true.
        createdTaskId?.let {
            findNavController().safeNavigate(
                AddTaskFragmentDirections.actionAddTaskFragmentToAddReminderDialog(
                    arrayOf(it.toString()),
                    true
                )
            )
        }
        shouldUpdate = true
        PlannduAnalytics.log(
            "Add Task",
            "reminder_add_task"
        )
    }

    private fun showPriorityBottomSheet() {
        updateTaskLocally()
        createdTaskId?.let {
            findNavController().safeNavigate(
                AddTaskFragmentDirections.actionAddTaskFragmentToPriorityDialog(
                    arrayOf(it.toString())
                )
            )
        }
        shouldUpdate = true
        PlannduAnalytics.log(
            "Add Task",
            "priority_add_task"
        )
    }

    private fun showStatusBottomSheet() {
        updateTaskLocally()
        createdTaskId?.let {
            findNavController().safeNavigate(
                AddTaskFragmentDirections.actionAddTaskFragmentToStatusDialog(
                    arrayOf(it.toString())
                )
            )
        }
        shouldUpdate = true
        PlannduAnalytics.log(
            "Add Task",
            "status_add_task"
        )
    }


    private fun showDeleteAlert() {
        MaterialAlertDialogBuilder(requireContext(), R.style.DeleteDialogTheme).apply {
            title(getString(R.string.alert_title_delete))
            message("")
            // Deletion runs only on confirmation and only with a known id. The analytics event
            // below is logged when the dialog opens, not on confirmation.
            positiveButton(getString(R.string.delete)) {
                createdTaskId?.let { taskId ->
                    lifecycleScope.launch {
                        deleteTaskAndNavigate(taskId)
                    }
                }
            }
            negativeButton(getString(R.string.cancel))
        }.create().show()
        PlannduAnalytics.log(
            "Add Task",
            "delete_add_task"
        )
    }

    private fun showDatePicker() {

        // DateValidatorPointForward.now() disables days before today in the picker.
        val constraintsBuilder = CalendarConstraints.Builder()
            .setValidator(DateValidatorPointForward.now())

        val picker = MaterialDatePicker.Builder.datePicker()
            .setTitleText(getString(R.string.select_date))
            .setSelection(getPreselectedTime())
            .setCalendarConstraints(constraintsBuilder.build())
            .build()

        // The picker reports UTC midnight of the chosen day in milliseconds. The time picker then
        // builds the final date from it.
        picker.addOnPositiveButtonClickListener { startTimeInMillis ->
            showTimePicker(Date(startTimeInMillis!!))
        }
        picker.show(childFragmentManager, "datePicker")
        PlannduAnalytics.log(
            "Add Task",
            "date_add_task"
        )
    }

    private fun showTimePicker(selectedDate: Date) {
        // The clock starts at the current reminder's hour and minute, or at those of the picked
        // day when no reminder exists.
        val calendar = Calendar.getInstance().apply { time = selectedStartDate ?: selectedDate }
        var hour = calendar.get(Calendar.HOUR_OF_DAY)
        var minute = calendar.get(Calendar.MINUTE)
        // Example: at 14:20, a starting hour of 14 is replaced with 17 and minute 0. Any other
        // starting hour is shown unchanged.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == hour) {
            hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY).plus(3)
            minute = 0
        }
        val picker =
            MaterialTimePicker.Builder()
                .setTimeFormat((if (isAmPm) TimeFormat.CLOCK_12H else TimeFormat.CLOCK_24H))
                .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                .setHour(hour)
                .setMinute(minute)
                .setPositiveButtonText(R.string.set)
                .setNegativeButtonText(R.string.cancel)
                .setTitleText(getString(R.string.select_time))
                .build()
        picker.addOnPositiveButtonClickListener {
            calendar.time = selectedDate
            // The calendar is reset to the picked day before the hour and minute are applied.
            // Seconds and milliseconds are zeroed, so alarms fall exactly on the minute.
            calendar.setDayOfPickerSelection(selectedDate)
            calendar.set(Calendar.HOUR_OF_DAY, picker.hour)
            calendar.set(Calendar.MINUTE, picker.minute)
            calendar.set(Calendar.SECOND, 0)           // reset seconds
            calendar.set(Calendar.MILLISECOND, 0)      // reset millis

            val dateTime = calendar.time
            // Draws the row, saves the task, and then schedules or cancels the alarm for the new
            // time.
            updateSelectedDate(dateTime)
            updateTaskLocally()
            addReminderIfHasAll()
        }

        picker.show(childFragmentManager, "timePicker")
        PlannduAnalytics.log(
            "Add Task",
            "time_add_task"
        )
    }

    private fun getPreselectedTime(): Long? {
        // A past reminder preselects now, a future one preselects itself, and no reminder returns
        // null so the picker's default applies.
        return selectedStartDate?.let { date ->
            val todayCal = Calendar.getInstance()
            val selectedCal = Calendar.getInstance().apply { time = date }

            if (selectedCal.time.before(todayCal.time)) {
                todayCal.timeInMillis
            } else {
                selectedStartDate?.time
            }
        }
    }

    private fun showRepeatPicker() {
        // Non-premium users go to the premium dialog instead of the repeat dialog.
        if (!isPurchased) {
            PlannduAnalytics.log(
                "Add Task",
                "ad_repeat_add_task"
            )
            findNavController().safeNavigate(AddTaskFragmentDirections.actionAddTaskFragmentToPremiumDialog())
            return
        }

        // The dialog opens with the parsed current rule, which is null when no rule is set or it
        // does not parse.
        val config = ReminderParser.repeatingStringToConfig(selectedRepeat)

        // The callback stores the new rule, redraws the rows, saves, and re-registers the alarm
        // with the new repeat settings.
        val dialog = RepeatingDialog(
            requireContext(),
            childFragmentManager
        ) { newConfig ->

            updateSelectedRepeat(newConfig)
            remindersAdapter.submitList(remindersAdapterMap.toList().map { it.second })
            updateTaskLocally()
            addReminderIfHasAll()
        }

        dialog.showAlertDialog(config)

        PlannduAnalytics.log(
            "Add Task",
            "repeat_add_task"
        )
    }

    private fun showDurationPicker() {
        if (!isPurchased) {
            PlannduAnalytics.log(
                "Add Task",
                "ad_duration_add_task"
            )
            findNavController().safeNavigate(AddTaskFragmentDirections.actionAddTaskFragmentToPremiumDialog())
            return
        }
        // The picker opens at the current duration, or at 0:00 when there is none.
        DurationPickerDialog(requireContext(), object : DurationPickerDialog.OnDurationSetListener {
            override fun onDurationSet(view: DurationPicker?, hours: Int, minutes: Int) {
                updateSelectedDuration(hours, minutes)
                updateTaskLocally()
            }
        }, selectedDuration?.first ?: 0, selectedDuration?.second ?: 0).show()
        PlannduAnalytics.log(
            "Add Task",
            "duration_add_task"
        )
    }

    private fun updateSelectedDate(date: Date) {
        selectedStartDate = date
        // The format omits the year, giving for example "Mar 05, 14:30", or "Mar 05, 02:30 PM" in
        // 12-hour mode.
        val dateFormat = if (isAmPm) "MMM dd, hh:mm a" else "MMM dd, HH:mm"
        val formattedDate =
            SimpleDateFormat(dateFormat, Locale.getDefault())
                .format(date)

        val reminderString = "${getString(R.string.reminder_time)} $formattedDate"
        // checkIfTimePassed reads selectedStartDate, which was set just above. A passed date with
        // no later repeat shows bold, struck-through grey text with the inactive alarm icon.
        if (checkIfTimePassed()) {
            remindersAdapterMap[0] = ReminderOptionItem(
                0,
                setColor(
                    setStrike(
                        setStyleBold(
                            SpannableString(reminderString),
                            0,
                            getString(R.string.reminder_time).length
                        ), 0, reminderString.length
                    ), ContextCompat.getColor(requireContext(), R.color.grey), 0, reminderString.length
                ),
                R.drawable.ic_alarm_unactive,
                true
            )
        } else {
            remindersAdapterMap[0] = ReminderOptionItem(
                0,
                setStyleBold(
                    SpannableString(reminderString),
                    0,
                    getString(R.string.reminder_time).length
                ),
                R.drawable.ic_alarm_black,
                true
            )
        }

        // The list is resubmitted right away so the time row updates without waiting for the next
        // flow emission.
        remindersAdapter.submitList(remindersAdapterMap.toList().map { it.second })
    }


    private fun updateSelectedRepeat(resultRepeat: RepeatingConfiguration) {
        // untilPeriod is the part after "!" and repeatPeriod the part before it. The weekly form,
        // when non-empty, replaces the period in the stored string.
        val dateSelected = resultRepeat.untilPeriod
        val daysSelected = resultRepeat.selectedWeeklyDaysToString(requireActivity())

        selectedDaysWeek = resultRepeat.listOfSelectedDays
        val days = ReminderParser.listOfDaysToString(daysSelected)
        val repeatTaskForAdapter = ReminderParser.untilToStr(requireContext(), dateSelected)

        val repeatPeriod = resultRepeat.repeatPeriod
        val repeatString = ReminderParser.repeatToStr(requireContext(), repeatPeriod)

        // Example: with no weekdays, a period of "2day" and an until of "5times", selectedRepeat
        // becomes "2day!5times".
        val weekRepeat = ReminderParser.weekToStr(repeatPeriod, selectedDaysWeek ?: listOf())
        // Stored as "<period>!<until>"
        selectedRepeat = "${
            weekRepeat.ifEmpty {
                repeatPeriod
            }
        }!$dateSelected"

        // With no start date, a time row showing the current time is added, but selectedStartDate
        // stays null.
        if (selectedStartDate == null) {
            val time = Calendar.getInstance()
            time.time = Date()
            val dateFormat = SimpleDateFormat(
                if (isAmPm)
                    "MMM dd, hh:mm a"
                else
                    "MMM dd, HH:mm",
                Locale.getDefault()
            )
            val selectedTimeStr = dateFormat.format(Date())
            val subText = "${getString(R.string.reminder_time)} $selectedTimeStr"
            remindersAdapterMap[0] = ReminderOptionItem(
                0,
                SpannableString(subText).setStyleBold(
                    0,
                    getString(R.string.reminder_time).length
                ),
                R.drawable.ic_alarm_black,
                isEnabled = true
            )
        }

        // The row reads "<repeat> <every> <period text>; <until text>". The weekday list stands in
        // when the period text is empty, and the label up to "every" is bold.
        val subText = "${getString(R.string.reminder_repeat)} ${
            getString(
                R.string.every
            )
        } ${
            repeatString.ifEmpty {
                days
            }
        }; $repeatTaskForAdapter"
        val repeatText = SpannableString(subText).setStyleBold(
            0,
            "${getString(R.string.reminder_repeat)} ${
                getString(
                    R.string.every
                )
            }".length
        )
        remindersAdapterMap[1] = ReminderOptionItem(
            1,
            repeatText,
            R.drawable.ic_repeat_black,
            isEnabled = true
        )

        val adapterList = remindersAdapterMap.map { it.toPair().second }
        remindersAdapter.submitList(adapterList)
    }

    internal fun updateSelectedDuration(hour: Int, minute: Int) {
        selectedDuration = Pair(hour, minute)
        val durationText = when {
            // Example: (0, 45) shows "45" plus the R.string.m suffix, and (2, 0) shows "2" plus
            // R.string.h. (1, 30) shows both parts separated by a space.
            hour == 0 -> String.format("%d" + getString(R.string.m), minute)
            minute == 0 -> String.format("%d" + getString(R.string.h), hour)
            else -> String.format(
                "%d" + getString(R.string.h) + " %d" + getString(
                    R.string.m
                ),
                hour,
                minute
            )
        }
        val durationString =
            SpannableString("${getString(R.string.duration_dots)} $durationText").setStyleBold(
                0,
                getString(R.string.duration_dots).length
            )
        // The duration always takes key 2 and replaces any earlier duration row.
        remindersAdapterMap[2] = ReminderOptionItem(
            2,
            durationString,
            R.drawable.ic_duration_black,
            isEnabled = true
        )

        val adapterList = remindersAdapterMap.map { it.toPair().second }
        remindersAdapter.submitList(adapterList)
    }

    private fun addPeriodToCalendar(
        period: String,
        calendar: Calendar
    ) {
        // The first match wins, and "day" is checked before "month" and "year". Any other period
        // leaves the calendar unchanged.
        when {
            period.contains("day") -> {
                // The count is the text before "!" with the unit suffix removed. "3day!…" adds 3
                // days, while "day!…" leaves an empty count, which defaults to 1.
                val add = period.split("!")[0].removeSuffix("day").toIntOrNull() ?: 1
                calendar.add(Calendar.DATE, add)
            }
            period.contains("month") -> {
                val add = period.split("!")[0].removeSuffix("month").toIntOrNull() ?: 1
                calendar.add(Calendar.MONTH, add)
            }
            period.contains("year") -> {
                val add = period.split("!")[0].removeSuffix("year").toIntOrNull() ?: 1
                calendar.add(Calendar.YEAR, add)
            }
        }
    }

    private fun checkIfTimePassedForUI(date: Date): Boolean {
        // Returns true only when the current time is strictly after date. Equal times count as not
        // passed.
        val selectedCalendar = Calendar.getInstance()
        selectedCalendar.time = Date()
        val calendar = Calendar.getInstance()
        calendar.time = date
        return selectedCalendar.after(calendar)
    }

    private fun checkIfTimePassed(): Boolean {
        val selectedCalendar = Calendar.getInstance()
        selectedCalendar.time = Date()
        val selectedCalendar1 = Calendar.getInstance()
        // Without a start date, now is used for the calendar. The final check still returns false
        // because selectedStartDate is null.
        selectedCalendar1.time = selectedStartDate ?: Date()
        val hasRepeatNext = getIfHasRepeatNext(selectedCalendar1.time)
        return selectedStartDate != null && selectedCalendar.after(selectedCalendar1) && !hasRepeatNext
    }

    private fun getIfHasRepeatNext(date: Date): Boolean {
        // With no rule or no date, there is no next occurrence.
        return if (selectedRepeat == null || selectedStartDate == null) {
            false
        } else {
            when {
                // An "never" end always has a next occurrence.
                selectedRepeat!!.contains("never") -> {
                    true
                }
                // A count rule has a next occurrence only if more than one run is left. "1times"
                // gives 1 − 1 = 0 and returns false, while "3times" falls through to the final
                // true. A count that does not parse reads as −1.
                selectedRepeat!!.isEmpty() ||
                        (selectedRepeat!!.contains("times")
                                && (selectedRepeat!!.split("!")[1].removeSuffix("times")
                            .toIntOrNull()
                            ?: -1) - 1 <= 0)
                -> {
                    false
                }
                selectedRepeat!!.isNotEmpty() && !selectedRepeat!!.contains("times") -> {
                    // The end date after "!" is parsed with the US "MMM dd, yyyy" pattern. A null
                    // parse falls back to now.
                    val dateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.US)
                    val selectedEndDate =
                        (dateFormat.parse(selectedRepeat?.split("!")?.get(1) ?: "") ?: Date()).time
                    val calendar = Calendar.getInstance()
                    calendar.time = date
                    // Weekly rules always report a next occurrence here; the end date is not
                    // checked.
                    if (!selectedDaysWeek.isNullOrEmpty()) {
                        true
                    } else {
                        // Periodic rules compare the next alarm time from the weekday helper with
                        // the end date. Other rules add one period to the date and compare the
                        // result.
                        if (ReminderParser.containsPeriodicTask(selectedRepeat)) {
                            val hour = calendar.get(Calendar.HOUR_OF_DAY)
                            val minute = calendar.get(Calendar.MINUTE)
                            val time = calendar.getTimeExactForAlarmInMilliseconds(
                                hour,
                                minute,
                                selectedDaysWeek ?: listOf()
                            )
                            time < selectedEndDate
                        } else {
                            addPeriodToCalendar(selectedRepeat ?: "", calendar)
                            calendar.timeInMillis < selectedEndDate
                        }
                    }
                }
                else -> {
                    true
                }
            }
        }
    }

    private fun timePassedApproved() {
        // The card is hidden first. Without a repeat rule, only the date is cleared. With one, the
        // start date moves to the next occurrence, or every reminder is cleared when the rule has
        // run out.
        timePassedCard.visibility = View.GONE

        val selectedRepeat = selectedRepeat
        if (selectedRepeat == null) {
            clearAllReminder(false)
            return
        }
        val calendar = Calendar.getInstance()
        calendar.time = selectedStartDate ?: Date()
        if (selectedStartDate != null) {
            when {
                // An "never" end only moves the date: to the next matching weekday for weekly
                // rules, or forward one period at a time until it is no longer in the past.
                selectedRepeat.contains("never") -> {
                    if (!selectedDaysWeek.isNullOrEmpty()) {
                        val hour = calendar.get(Calendar.HOUR_OF_DAY)
                        val minute = calendar.get(Calendar.MINUTE)
                        calendar.timeInMillis = calendar.getTimeExactForAlarmInMilliseconds(
                            hour,
                            minute,
                            selectedDaysWeek!!,
                            selectedStartDate
                        )
                        selectedStartDate = calendar.time
                        updateSelectedDate(selectedStartDate!!)
                    } else if (ReminderParser.containsPeriodicTask(this.selectedRepeat)) {
                        // Example: a start two days back with "1day" adds 1 day per pass until the
                        // date is no longer before now.
                        while (checkIfTimePassedForUI(calendar.time)) {
                            addPeriodToCalendar(selectedRepeat, calendar)
                        }
                        calendar.timeInMillis = calendar.timeInMillis
                        selectedStartDate = calendar.time
                        updateSelectedDate(selectedStartDate!!)
                    }
                }
                (selectedRepeat.isNotEmpty() && !selectedRepeat.contains("times")) -> {
                    // Unlike getIfHasRepeatNext, this parse uses the default locale. A null parse
                    // falls back to now.
                    val dateFormat =
                        SimpleDateFormat("MMM dd, yyyy", Locale.getDefault())
                    val selectedEndDate =
                        dateFormat.parse(this.selectedRepeat?.split("!")?.get(1) ?: "")
                    val calendarEndDate = Calendar.getInstance()
                    calendarEndDate.time = selectedEndDate ?: Date()
                    val selectedEndDateTime = calendarEndDate.timeInMillis

                    // The next weekday alarm is kept only if it falls before the end date.
                    // Otherwise every reminder is cleared.
                    if (!selectedDaysWeek.isNullOrEmpty()) {
                        val hour = calendar.get(Calendar.HOUR_OF_DAY)
                        val minute = calendar.get(Calendar.MINUTE)
                        val time = calendar.getTimeExactForAlarmInMilliseconds(
                            hour,
                            minute,
                            selectedDaysWeek!!
                        )
                        if (time < selectedEndDateTime) {
                            calendar.timeInMillis = time
                            selectedStartDate = calendar.time
                            updateSelectedDate(selectedStartDate!!)
                        } else {
                            clearAllReminder(true)
                        }
                    } else if (ReminderParser.containsPeriodicTask(this.selectedRepeat)) {
                        // The date is advanced past now, then kept only if it is still before the
                        // end date.
                        while (checkIfTimePassedForUI(calendar.time)) {
                            addPeriodToCalendar(selectedRepeat, calendar)
                        }
                        if (calendar.timeInMillis < selectedEndDateTime) {
                            selectedStartDate = calendar.time
                            updateSelectedDate(selectedStartDate!!)
                        } else {
                            clearAllReminder(true)
                        }
                    }
                }
                (selectedRepeat.isNotEmpty() && selectedRepeat.contains("times")) -> {
                    // The count after "!" is reduced by one. Example: "4times" becomes "3times"
                    // and the date moves to the next occurrence. "1times" gives 0, and all
                    // reminders are cleared.
                    val repetitionsLeft =
                        selectedRepeat.split("!")[1].removeSuffix("times").toIntOrNull() ?: -1
                    val repetitionsLeftUpdate = repetitionsLeft - 1
                    if (repetitionsLeftUpdate > 0) {
                        if (!selectedDaysWeek.isNullOrEmpty()) {
                            val hour = calendar.get(Calendar.HOUR_OF_DAY)
                            val minute = calendar.get(Calendar.MINUTE)
                            calendar.timeInMillis = calendar.getTimeExactForAlarmInMilliseconds(
                                hour,
                                minute,
                                selectedDaysWeek!!
                            )
                            selectedStartDate = calendar.time
                            updateSelectedDate(selectedStartDate!!)
                            // The replace matches the exact "<n>times" text, so the new count is
                            // written into the stored rule. The rule is then re-parsed to redraw
                            // the repeat row.
                            this.selectedRepeat =
                                this.selectedRepeat?.replace(
                                    "${repetitionsLeft}times",
                                    "${repetitionsLeftUpdate}times"
                                )
                            val updatedRepeat = ReminderParser.repeatingStringToConfig(this.selectedRepeat)
                            if (updatedRepeat != null) {
                                updateSelectedRepeat(updatedRepeat)
                            }
                        } else if (ReminderParser.containsPeriodicTask(this.selectedRepeat)) {
                            while (checkIfTimePassedForUI(calendar.time)) {
                                addPeriodToCalendar(selectedRepeat, calendar)
                            }
                            calendar.timeInMillis = calendar.timeInMillis
                            selectedStartDate = calendar.time
                            updateSelectedDate(selectedStartDate!!)
                            this.selectedRepeat =
                                this.selectedRepeat?.replace(
                                    "${repetitionsLeft}times",
                                    "${repetitionsLeftUpdate}times"
                                )
                            val updatedRepeat = ReminderParser.repeatingStringToConfig(this.selectedRepeat)
                            if (updatedRepeat != null) {
                                updateSelectedRepeat(updatedRepeat)
                            }
                        }
                    } else {
                        clearAllReminder(true)
                    }
                }
            }
        }
    }

    private fun clearAllReminder(all: Boolean) {
        // Both the date and the rule are cleared either way. all decides whether the repeat row,
        // key 1, is removed from the list too. The task is then saved.
        selectedStartDate = null
        selectedRepeat = null
        remindersAdapterMap.remove(0)
        if (all) {
            remindersAdapterMap.remove(1)
        }
        remindersAdapter.submitList(remindersAdapterMap.toList().map { it.second })
        updateTaskLocally()
    }

    override fun onPause() {
        // After an explicit save, pausing does nothing more.
        if (alreadySaved) {
            super.onPause()
            return
        }

        // A task with content is saved and its list position recorded.
        if (validateTaskName()) {
            LastOpenedItemHelper.lastItemId = createdTaskId
            updateTaskLocally()
            updateTaskPosition()
        } else {
            // An empty task that was never marked loaded is left untouched, and no update is
            // scheduled.
            if (!isLoaded) {
                super.onPause(); return
            }
            // An empty loaded task is deleted, unless isSkipDelete is set.
            deleteTask()
        }

        // Unlike the save button, shouldUpdate is not reset here, so each later pause schedules
        // again.
        if (shouldUpdate)
            createdTaskId?.let { scheduleUpdate(it) }

        // The keyboard is hidden only when the activity has a focused view whose window token can
        // be passed.
        if (activity?.currentFocus == null) {
            super.onPause()
            return
        }
        hideSoftKeyboard()
        super.onPause()
    }

    /**
     * Adds a new position for an inserted task, otherwise updates the existing one
     */
    private fun updateTaskPosition() {
        // Runs in GlobalScope on IO, so the write is not cancelled when the sheet closes. Position
        // 0 is used when no group position is known.
        GlobalScope.launch(Dispatchers.IO) {
            // A row inserted by this sheet gets a new position. A row loaded by id has its
            // position updated.
            if (isTaskInserted && createdTaskId != null)
                mainViewModel.addNewItemPosition(
                    argsSelectedTaskPersonalGroup ?: 0,
                    createdTaskId ?: return@launch,
                    selectedStartDate,
                    selectedPriority, selectedStatus
                )
            else if (createdTaskId != null)
                mainViewModel.updateItemPosition(
                    argsSelectedTaskPersonalGroup ?: 0,
                    createdTaskId ?: return@launch,
                    selectedStartDate,
                    selectedPriority, selectedStatus
                )
        }
    }
    /**
     * Create new job
     */
    private fun scheduleUpdate(taskId: Int) {
        // The title text is used whenever the title field has text, even if empty. The description
        // is only a fallback when the title's text is null.
        val text = taskTitleEditText.text?.toString()
            ?: descriptionEditText.text?.toString() ?: ""
        val description = addTaskViewModel.getAllTicksAndTextsCombined(
            descriptionEditText.text?.toString() ?: "", checkBoxAdapter.listOfStrings
        )

        val c = Calendar.getInstance()
        c.time = selectedStartDate ?: Date()

        val hourAndMinuteFormat = SimpleDateFormat(
            if (isAmPm)
                "hh:mm a"
            else
                "HH:mm", Locale.getDefault()
        )

        val hoursMins = hourAndMinuteFormat.format(c.time)

        // The combined body, or "<today>, HH:mm" taken from the start date or from now when the
        // body is empty, is passed along with the title and body.
        val additionalInfo =
            addTaskViewModel.getAllTicksAndTextsCombined(
                descriptionEditText.text?.toString() ?: "",
                checkBoxAdapter.listOfStrings
            ).ifEmpty {
                getString(R.string.today) + ", " + hoursMins
            }

        addTaskViewModel.scheduleJob(
            taskId.toString(), requireActivity().applicationContext,
            false, text, description, additionalInfo
        )
    }

    /**
     * Update local task
     */
    private fun updateTaskLocally() {
        Timber.i("updateTaskLocally")
        // Does nothing without an id. Otherwise it writes the whole current state as one Task,
        // including the signed-in uid or "", a fresh Date() after the start date, and an empty
        // repeat stored as null.
        val c = Calendar.getInstance()
        val date = selectedStartDate?.let {
            c.time = it
            c.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY))
            c.set(Calendar.MINUTE, c.get(Calendar.MINUTE))
            c.time
        }

        createdTaskId?.let {
            mainViewModel.updateTask(
                Task(
                    it, taskIdFromServer,
                    firebaseAuth.currentUser?.uid ?: "",
                    taskTitleEditText.text?.toString(), addTaskViewModel.getAllTicksAndTextsCombined(
                        descriptionEditText.text?.toString() ?: "",
                        checkBoxAdapter.listOfStrings
                    ), date, Date(), selectedGroup,
                    selectedRepeat?.ifEmpty { null }, selectedStatus, selectedPriority, selectedBackground,
                    null, null, null, null, null,
                    selectedDuration?.let {
                        // Example: (1, 30) gives 60 × 1 × 60 + 30 × 60 = 5400 seconds.
                        60 * it.first * 60 + it.second * 60
                    },
                    selectedCollaborations
                )
            )
        }
    }

    /**
     * Add reminder for selected date and context
     *
     * Cancels the reminder if there is no date or it has already passed
     */
    private fun addReminderIfHasAll() {
        if (selectedStartDate == null || checkIfTimePassed()) {
            // The pending notification and the alarm are both cancelled, using the task id.
            // Without an id, the coroutine returns before either call.
            lifecycleScope.launch {
                (activity
                    ?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?)?.cancel(
                    createdTaskId ?: return@launch
                )
                alarmManager.removeReminder(createdTaskId ?: return@launch)
            }
        } else {
            // The alarm takes the hour and minute of the start date, the weekday list, and both
            // halves of the parsed rule, with "" when the rule is absent.
            val c = Calendar.getInstance()
            c.time = selectedStartDate ?: Date()
            val conf = ReminderParser
                .repeatingStringToConfig(selectedRepeat)
            val hourAndMinuteFormat = SimpleDateFormat(
                if (isAmPm)
                    "hh:mm a"
                else
                    "HH:mm", Locale.getDefault()
            )

            val hoursMins = hourAndMinuteFormat.format(c.time)

            lifecycleScope.launch {
                // The alarm title is the title when it is non-empty, otherwise the description.
                // The body is the combined text, or "<today>, HH:mm" when that is empty.
                alarmManager.addReminder(
                    AlarmNotification(
                        createdTaskId ?: return@launch, c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.MINUTE), selectedDaysWeek
                            ?: listOf(), conf?.repeatPeriod
                            ?: "", conf?.untilPeriod ?: "", taskTitleEditText.text?.toString()?.takeIf { it.isNotEmpty() }
                            ?: descriptionEditText.text?.toString() ?: "",
                        addTaskViewModel.getAllTicksAndTextsCombined(
                            descriptionEditText.text?.toString() ?: "",
                            checkBoxAdapter.listOfStrings
                        ).ifEmpty {
                            getString(R.string.today) + ", " + hoursMins
                        }, c.time
                    )
                )
            }
        }
    }



    /**
     * Hides the Soft Keyboard!
     * */
    private fun hideSoftKeyboard() {
        // Hides the keyboard for whichever view currently holds focus in the activity.
        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(activity?.currentFocus?.windowToken, 0)
    }

    /**
     * Discards the Task being created, unless [isSkipDelete] is set
     * (then only the flag is reset). Logic:
     *     - Pass existing [createdTaskId]!
     *     - Add the Task working on as a "Deleted Task" for Cloud Deletion
     *     - Delete the Task from the local Database
     *     - Clear the last opened item
     *     - Remove any registered reminder via [AlarmHelper.removeReminder]
     *     - User feedback
     * */
    private fun deleteTask() {
        if (isSkipDelete) {
            isSkipDelete = false
            return
        }

        // The task is read for the deleted list before it is deleted locally. GlobalScope keeps
        // both from being cancelled when the sheet closes.
        GlobalScope.launch(Dispatchers.IO) {
            // An id of -1 stands for no id. The row, when found, is added to the deleted-task
            // preferences before the local delete.
            mainViewModel.getTaskFast(createdTaskId ?: -1).let {
                it?.let { it1 -> userPreferences.addUserTasksDeleted(listOf(it1)) }
            }

            createdTaskId?.let {
                mainViewModel.deleteTaskLocally(it)
            }
        }
        // Cleared at once, so nothing reopens the discarded task while the deletions are still
        // running.
        LastOpenedItemHelper.lastItemId = null

        // Any alarm for the id is removed in a separate IO coroutine.
        GlobalScope.launch(Dispatchers.IO) {
            createdTaskId?.let { alarmManager.removeReminder(it) }
        }

        // The application context is used because the sheet may be closing when the toast shows.
        Toast.makeText(requireActivity().applicationContext, getString(R.string.empty_card_discard), Toast.LENGTH_SHORT).show()
    }

    override fun onDestroyView() {
        // Pairs with the registration in onViewCreated. The listener reads the checklist views,
        // which are released after this point.
        findNavController().removeOnDestinationChangedListener(listener)
        super.onDestroyView()
    }

    override fun onDestroy() {
        val activity = requireActivity() as AppCompatActivity
        // Clears the activity's support action bar when the fragment is destroyed.
        activity.setSupportActionBar(null)
        super.onDestroy()
    }

    /**
     * Creates an [ActivityResultLauncher] to handle
     * requests for permissions.
     * */
    private fun setupNotificationsPermissions() {
        // On a grant, the same save and reminder navigation runs as for a tap on the reminder
        // tooltip. A denial only shows a long toast.
        notificationsPermission =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (isGranted) {
                    updateTaskLocally()
                    showReminderBottomSheet()
                } else {
                    // Explain to the user that the feature is unavailable because the
                    // features requires a permission that the user has denied. At the
                    // same time, respect the user's decision. Don't link to system
                    // settings in an effort to convince the user to change their
                    // decision.
                    Toast.makeText(requireActivity(), getString(R.string.permission_notifications_tasks), Toast.LENGTH_LONG).show()
                }
            }
    }

    /**
     * Handles launching the [ActivityResultLauncher] that handles
     * requests for permissions.
     * */
    private fun launchNotificationsPermission() {
        // Both branches launch the same request. The launcher exists only on Android 13 and later,
        // which is where every caller runs.
        if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            notificationsPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Directly ask for the permission
            notificationsPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

}
