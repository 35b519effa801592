package com.meldevia.alldone.ui.task

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.imageview.ShapeableImageView
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.extensions.fixArrowLocation
import com.meldevia.alldone.extensions.focusAndShowKeyboard
import com.meldevia.alldone.extensions.observeInLifecycle
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.model.ReminderOptionItem
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.SyncRepository
import com.meldevia.alldone.ui.task.adapter.CheckboxAdapter
import com.meldevia.alldone.ui.task.adapter.SimpleOptionsAdapter
import com.meldevia.alldone.ui.task.views.SelectionEditText
import com.meldevia.alldone.util.LastOpenedItemHelper
import com.meldevia.alldone.util.ReminderParser
import com.meldevia.alldone.util.TranslationManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.flow.onEach

/**
 * Bottom sheet for creating or editing a task. Without a numeric taskId argument a new task is
 * inserted as soon as the view is created; with one, the existing task is loaded.
 */
class AddTaskFragment : BottomSheetDialogFragment() {

    private lateinit var toolbar: MaterialToolbar
    private var args: AddTaskFragmentArgs? = null
    /**
     * Null means no task exists yet. It can be replaced later by an id returned through the saved
     * state handle.
     */
    private var createdTaskId: Int? = null
    private var isIdAvailable: Boolean = false
    private lateinit var taskTitleEditText: AppCompatEditText
    private lateinit var descriptionEditText: SelectionEditText
    lateinit var spinner: Spinner
    private lateinit var spinnerClick: FrameLayout
    private lateinit var arrow: AppCompatImageView
    private lateinit var taskStatus: TextView
    private lateinit var taskStatusIcon: ImageView
    private lateinit var taskPriority: TextView
    private lateinit var taskPriorityIcon: ImageView
    private lateinit var container: CoordinatorLayout
    private lateinit var tooltipFrame: FrameLayout
    private lateinit var tooltipReminder: ImageView
    private lateinit var tooltipColor: ImageView
    private lateinit var tooltipStatus: ImageView
    private lateinit var tooltipPriority: ImageView
    private lateinit var tooltipCheckBox: ImageView
    private lateinit var separationLine: View
    private lateinit var timePassedCard: CardView
    private lateinit var remindersAdapter: SimpleOptionsAdapter
    private lateinit var reminderRecyclerView: RecyclerView
    private lateinit var parentLayout: ConstraintLayout
    private lateinit var scrollView: NestedScrollView
    private lateinit var checkRecyclerView: RecyclerView
    lateinit var checkBoxAdapter: CheckboxAdapter
    lateinit var mainViewModel: MainViewModel
    lateinit var sync: SyncRepository
    var isLoaded = false
    /**
     * Set when the user changes the title, description or group. On save, a non-null id with this
     * flag set gets an update scheduled.
     */
    var shouldUpdate = false
    var skippedFirstUpdate = false
    var selectedGroup: String? = null
    var selectedRepeat: String? = null
    var selectedStartDate: Date? = null
    private lateinit var saveButton: AppCompatTextView
    private var alreadySaved = false

    private var isTaskInserted: Boolean = false

    private lateinit var collab1: ShapeableImageView
    private lateinit var collab2: ShapeableImageView
    private lateinit var collab3: ShapeableImageView
    private lateinit var collabLayout: LinearLayout

    private var argsSelectedTaskPersonalGroup: Int? = null
    private var argsSelectedTaskStatus: String? = null
    private var argsSelectedTaskPriority: String? = null
    private var argsSelectedReminderString: String? = null
    private var argsSelectedRepeatString: String? = null
    private var argsSelectedTaskDate: String? = null
    private var argsSelectedBackground: String? = null
    private var argsTemplateTitle: String? = null
    private var argsTemplateBody: String? = null

    // Reminder options shown in the list, keyed by option type (0 = date, 1 = time, 2 = repeat)
    private var remindersAdapterMap = HashMap<Int, ReminderOptionItem>()

    /**
     * Runs on every navigation change. It trims the trailing checklist row unless that row's text
     * ends in whitespace, and it never removes the only row.
     */
    private val listener = NavController.OnDestinationChangedListener { _, _, _ ->

        val checkBoxCount = checkBoxAdapter.itemCount
        val lastItemPosition = checkBoxCount - 1
        val lastItemHolder = checkRecyclerView.findViewHolderForLayoutPosition(lastItemPosition)

        // The position is -1 when the adapter is empty. A row that is not laid out has no holder,
        // so check stays false and nothing is deleted.
        if (lastItemPosition != -1) {
            val editText = lastItemHolder?.itemView?.findViewById<EditText>(R.id.item_text_edit)

            // True for an empty row, or for a non-empty row whose last character is not
            // whitespace. "milk" is deleted, "milk " is kept.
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

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            args = AddTaskFragmentArgs.fromBundle(it)

            // A taskId that is not an integer is treated as no id, so a new task is inserted.
            createdTaskId = args?.taskId?.toIntOrNull()
            // The group arrives as a spinner position. The spinner listener overwrites it with the
            // position the user picks.
            argsSelectedTaskPersonalGroup = args?.groupName?.toIntOrNull()
            argsSelectedTaskStatus = args?.status
            argsSelectedReminderString = args?.reminderDate
            argsSelectedRepeatString = args?.repeat
            argsSelectedTaskPriority = args?.priority
            argsSelectedTaskDate = args?.date
            argsSelectedBackground = args?.bgColor
            argsTemplateTitle = args?.title
            argsTemplateBody = args?.body
            isIdAvailable = createdTaskId != null
        }

        sync = SyncRepository(NetworkManager.allDoneApi)

        // Another destination can hand back an id under "key". Only the first element is used. A
        // missing or non-numeric value keeps the current id.
        findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<Array<String>>(
            "key"
        )
            ?.observe(viewLifecycleOwner) { list ->

                createdTaskId = list.firstOrNull()?.toIntOrNull() ?: createdTaskId

            }

        mainViewModel = MainViewModel(getUserPreferences(), getRepository(), TranslationManager.getTranslatedMap(requireActivity()))

        toolbar = view.findViewById(R.id.add_task_toolbar)

        taskTitleEditText = view.findViewById(R.id.task_title_edit_text)

        taskTitleEditText.apply {
            imeOptions = EditorInfo.IME_ACTION_NEXT
            setRawInputType(InputType.TYPE_CLASS_TEXT)
            inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            isSingleLine = false
        }.also {
            // Called after the input flags are set, so the keyboard opens with the multi-line,
            // sentence-capitalised configuration.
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

        findNavController().addOnDestinationChangedListener(listener)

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

        timePassedCard.clickDebounce { timePassedApproved() }

        taskPriority.clickDebounce { showPriorityBottomSheet() }

        taskPriorityIcon.clickDebounce { showPriorityBottomSheet() }

        taskStatus.clickDebounce { showStatusBottomSheet() }

        taskStatusIcon.clickDebounce { showStatusBottomSheet() }

        collab1.clickDebounce { openCollaborationDialog() }

        collab2.clickDebounce { openCollaborationDialog() }

        collab3.clickDebounce { openCollaborationDialog() }

        collabLayout.clickDebounce { openCollaborationDialog() }

        // Saving has three outcomes. A valid title persists the task. An invalid title on a task
        // that was already loaded deletes it. A new task with an invalid title is left as it is.
        saveButton.clickDebounce {

            if (validateTaskName()) {

                LastOpenedItemHelper.setLastItemId(createdTaskId)
                updateTaskLocally()
                updateTaskPosition()
            } else if (isLoaded)
                deleteTask()

            if (shouldUpdate) {

                createdTaskId?.let { id ->
                    scheduleUpdate(id)
                }

                // Cleared so that a repeated call does not schedule a second update.
                shouldUpdate = false
            }

            hideSoftKeyboard()
            // Set before popping so code that runs while leaving can tell the sheet was closed
            // through save.
            alreadySaved = true
            findNavController().popBackStack()

        }

        taskTitleEditText.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {

                // Edits made while skippedFirstUpdate is false are not counted as user changes.
                if (skippedFirstUpdate) {

                    shouldUpdate = true
                }
            }
        })

        descriptionEditText.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Typing "1. " or "* " at a line start turns that marker into a numbered or
                // bulleted checklist row. For example, "1. " becomes an empty description plus one
                // numbered row.
                if (!s.isNullOrEmpty()) {

                    val lineCount = descriptionEditText.lineCount

                    for (i in 0..<lineCount) {

                        val lineStart = descriptionEditText.layout.getLineStart(i)
                        val lineEnd = descriptionEditText.layout.getLineEnd(i)
                        val line = descriptionEditText.text.toString().substring(lineStart, lineEnd)

                        if (line.startsWith("1. ")) {

                            // setText removes every occurrence of the marker and fires this
                            // watcher again. The second pass no longer finds the marker, so it
                            // does not loop.
                            descriptionEditText.setText(
                                descriptionEditText.text.toString().replace("1. ", "")
                            )
                            addCheckBoxAndEditText(isNumbered = true)
                            PlannduAnalytics.log("Add Task", "number_tooltip")

                        } else if (line.startsWith("* ")) {

                            descriptionEditText.setText(
                                descriptionEditText.text.toString().replace("* ", "")
                            )
                            addCheckBoxAndEditText(isBullet = true)
                            PlannduAnalytics.log("Add Task", "bullet_tooltip")
                        }
                    }

                    // Only non-empty text marks the task changed, so clearing the description
                    // alone does not set shouldUpdate.
                    if (skippedFirstUpdate) {

                        shouldUpdate = true
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        checkBoxAdapter.enterCallback = {
            addCheckBoxKeyboard()
        }

        checkBoxAdapter.deleteCallback = { position: Int, isLast: Boolean ->

            deleteCheckBox(position, isLast)
        }

        checkBoxAdapter.tickClicked = {

            onTickClicked(container)
        }

        taskTitleEditText.setOnFocusChangeListener { _, hasFocus ->

            if (hasFocus) {

                clearListFocus()
            }
        }

        parentLayout.clickDebounce {

            focusOnLastAdapterItem()
        }

        checkBoxAdapter.pushToDescription = { string ->

            addTextToDescription(string)
        }

        // True adds a numbered row and false adds a bullet row.
        checkBoxAdapter.addNumberOrBullet = { number ->

            if (number) {

                addCheckBoxAndEditText(isNumbered = true)
            } else {

                addCheckBoxAndEditText(isBullet = true)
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

            // From Android 13 on, POST_NOTIFICATIONS is a runtime permission. Without it the user
            // is asked for it and the reminder sheet is not opened, so a second tap is needed
            // after granting.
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

            // Current edits are stored before the reminder sheet opens.
            updateTaskLocally()
            showReminderBottomSheet()
        }

        remindersAdapter = SimpleOptionsAdapter()

        reminderRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@AddTaskFragment.context)
            adapter = remindersAdapter
        }.also {
            remindersAdapter.setOptionSelectedListener(onReminderSelected())
        }

        ArrayAdapter.createFromResource(
            requireContext(),
            R.array.groups_array,
            R.layout.item_spinner
        ).also { adapter ->

            adapter.setDropDownViewResource(R.layout.item_spinner_dropdown)
            spinner.adapter = adapter
        }

        // A Spinner also reports its initial selection, so this can set shouldUpdate without any
        // user action.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                p0: AdapterView<*>?,
                p1: View?,
                p2: Int,
                p3: Long
            ) {

                // Locale.ROOT keeps the lowercase group name the same whatever the device
                // language.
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

        // A new task is inserted right away, with any values passed in as arguments.
        if (createdTaskId == null) {

            isTaskInserted = true

            val date = Calendar.getInstance()
            val group = argsSelectedTaskPersonalGroup
            val priority = argsSelectedTaskPriority
            val status = argsSelectedTaskStatus
            val taskTitle = argsTemplateTitle
            val taskBody = argsTemplateBody

            // An explicit date argument takes precedence over the reminder string. If both are
            // absent, the calendar date is null.
            val calendarDate = if (argsSelectedTaskDate != null) {

                getAddTaskViewModel().updateCalendarPrepopulate(argsSelectedTaskDate!!, date)
            } else argsSelectedReminderString?.let {

                        // Locale.US lets English day and month names parse on any device language.
                        // A string that cannot be parsed falls back to the current time.
                        val formatter = SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US)
                        try {
                            formatter.parse(it)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Date()
                        }

            }

            insertTask(group, priority, status, calendarDate, argsSelectedRepeatString, taskTitle, taskBody )

        } else {

            getTask()
        }

        // Every emission rebuilds the reminder list from the map. Key 0 is the date, 1 is the time
        // and 2 is the repeat. Dropping a key removes that row from the list.
        mainViewModel.timePassedFlow.onEach {

            selectedStartDate?.let {

                updateSelectedDate(it)
            } ?: kotlin.run {

                selectedStartDate = null
                remindersAdapterMap.remove(0)
                remindersAdapterMap.remove(1)
            }

            if (!selectedRepeat.isNullOrEmpty()) {

                // If the repeat string cannot be parsed, the config is null and any existing
                // repeat entry is kept.
                val repeatConfig = ReminderParser.repeatingStringToConfig(selectedRepeat)

                repeatConfig?.let {

                    updateSelectedRepeat(it)
                }
            } else {

                selectedRepeat = null
                remindersAdapterMap.remove(2)
            }

            val remindersList = remindersAdapterMap.toList().map { it.second }
            remindersAdapter.submitList(remindersList)

            // The card is shown only when a start date exists and checkIfTimePassedForUI reports
            // it as passed.
            timePassedCard.isVisible =
                selectedStartDate?.let { checkIfTimePassedForUI(it) } ?: false

        }.observeInLifecycle(this)

        // The notification permission setup is needed only where the permission is requested at
        // runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            setupNotificationsPermissions()
        }
    }
}
