/*
 * Shows the user's tasks as an expandable, draggable list grouped by the current sort mode, with
 * multi-select bulk actions, search and a drawer. Groups from mainViewModel.allTasksFlow go
 * through tasksListHolder and the ExpandableDataProvider into an adapter wrapped by the expandable
 * manager, then by the drag-drop manager. Dropping a task into another group rewrites its group,
 * date, priority or status to match, and each list update reschedules one of two weekly retention
 * reminders. The adapter's selectedHashmap holds the selection, which picks the toolbar menu and
 * the ids that action dialogs receive. onViewCreated must set up the lateinit views, managers and
 * mainViewModel before other callbacks run.
 */
package com.meldevia.alldone.ui.task

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.NinePatchDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import com.meldevia.alldone.App
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.SORT_DATE
import com.meldevia.alldone.SORT_PERSONAL
import com.meldevia.alldone.SORT_PRIORITY
import com.meldevia.alldone.SORT_STATUS
import com.meldevia.alldone.extensions.bodyFormatted
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.extensions.findNavControllerSafely
import com.meldevia.alldone.extensions.getTicksFromString
import com.meldevia.alldone.extensions.message
import com.meldevia.alldone.extensions.negativeButton
import com.meldevia.alldone.extensions.observeInLifecycle
import com.meldevia.alldone.extensions.positiveButton
import com.meldevia.alldone.extensions.px
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.extensions.title
import com.meldevia.alldone.extensions.vibrate
import com.meldevia.alldone.model.AbstractExpandableDataProvider
import com.meldevia.alldone.model.AlarmNotification
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.model.TaskGroup
import com.meldevia.alldone.model.TaskStatus
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.ui.about.FollowUsDialog
import com.meldevia.alldone.ui.about.ShareUtil
import com.meldevia.alldone.ui.login.VerifyDialog
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import com.meldevia.alldone.ui.task.adapter.ExpandableDataProvider
import com.meldevia.alldone.ui.task.adapter.ItemsDraggableExpandableAdapter
import com.meldevia.alldone.ui.task.dialogs.CollaboratorDialog
import com.meldevia.alldone.util.AlarmHelper
import com.meldevia.alldone.util.LastOpenedItemHelper
import com.meldevia.alldone.util.ReminderParser
import com.meldevia.alldone.util.TranslationManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.EventListener
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Bundle key for the expandable manager's saved state. It is written in onSaveInstanceState and
 * read back in configureDragDropList, so open groups survive recreation.
 */
private const val SAVED_STATE_EXPANDABLE_ITEM_MANAGER = "RecyclerViewExpandableItemManager"

/**
 * Registers itself as the SearchView query listener and as the expandable manager's expand and
 * collapse listener, so typing filters tasks and user expansions are persisted.
 */
class TasksFragment : Fragment(), SearchView.OnQueryTextListener,
    RecyclerViewExpandableItemManager.OnGroupCollapseListener,
    RecyclerViewExpandableItemManager.OnGroupExpandListener {

    /**
     * Internal so VerifyEmailActionHandler can reload the signed-in user and read its verified
     * flag.
     */
    internal val firebaseAuth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }
    /**
     * Resolved from the activity on first use, so the fragment must be attached then. It cancels a
     * dropped task's notification once its time has passed.
     */
    private val notificationManager by lazy {
        requireActivity().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    private lateinit var navigationView: NavigationView
    internal lateinit var mainViewModel: MainViewModel
    private lateinit var drawer: DrawerLayout
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var tasksList: RecyclerView
    private lateinit var toolbar: MaterialToolbar
    private lateinit var appBarLayout: AppBarLayout
    // Tasks currently shown (needed for performing operations on tasks)
    private val tasksListHolder = mutableListOf<TaskGroup>()
    /**
     * Stays false until the preference is read in onViewCreated. It decides between 12-hour and
     * 24-hour text in updateTaskReminderAfterDrop.
     */
    private var isAmPm = false
    private lateinit var emptyList: CardView
    /**
     * userPreferences, alarmManager and tasksViewModel are internal so the extension functions
     * addTaskReminder, removeSelectedTasks and removeTaskReminder can use them.
     */
    internal val userPreferences by lazy { UserPreferencesRepository(requireContext()) }
    internal val alarmManager by lazy { AlarmHelper(requireActivity()) }
    /**
     * Built on first use by TaskRepositoryFactory, which serves as the lazy initializer; it is
     * only passed into mainViewModel.
     */
    private val repository: TaskRepository by lazy(TaskRepositoryFactory)
    /**
     * A plain instance created with this fragment object rather than taken from a
     * ViewModelProvider, so it does not outlive this fragment instance.
     */
    internal val tasksViewModel: TasksViewModel by lazy { TasksViewModel() }
    /**
     * The single verification dialog on screen, if any. onResume and VerifyEmailActionHandler
     * dismiss it once the e-mail is verified.
     */
    internal var verifyDialog: AlertDialog? = null
    /**
     * Refilled with fresh groups on each updateTasksAdapter call and handed to the adapter as
     * mProvider. The click handlers read child data from it.
     */
    private lateinit var dataProvider: ExpandableDataProvider
    private lateinit var premiumButton: AppCompatTextView
    private lateinit var premiumRepository: MakePurchaseViewModel
    /**
     * False until isOwnedProduct answers. The drawer header, the periodic premium offer,
     * collaborate and focus read it whenever they run.
     */
    private var isPurchased = false
    /**
     * Registered only on API 33 and later in onViewCreated. The reminder menu item launches it
     * only on those versions, so it is set whenever it is used.
     */
    private lateinit var notificationsPermissionLauncher: ActivityResultLauncher<String>

    // drag & drop manager
    private lateinit var mRecyclerViewDragDropManager: RecyclerViewDragDropManager
    /**
     * Created in configureDragDropList, possibly from saved state. It turns flat adapter positions
     * into group and child positions for the click handlers.
     */
    private lateinit var mRecyclerViewExpandableItemManager: RecyclerViewExpandableItemManager
    /**
     * Blocks vertical scrolling while item animations run; see configureDragDropList.
     */
    private lateinit var mRecyclerViewTouchActionGuardManager: RecyclerViewTouchActionGuardManager

    // multiSelect vars
    private var isInEditMode: Boolean = false
    /**
     * The close button and the selection counter are shown only in multi-select mode.
     */
    private lateinit var closeToolbar: ImageView
    private lateinit var toolbarCounter: TextView

    // adapter
    internal var mAdapter: ItemsDraggableExpandableAdapter? = null
    /**
     * mAdapter wrapped by the expandable manager and then by the drag-drop manager. This outer
     * wrapper is what tasksList displays and what onDestroyView releases.
     */
    private var mWrappedAdapter: RecyclerView.Adapter<*>? = null
    private lateinit var mLayoutManager: RecyclerView.LayoutManager

    /**
     * The destination seen before the current one, so listener can tell which screen the user came
     * back from.
     */
    private var prevNavigationId: Int? = null
    private var args: TasksFragmentArgs? = null

    /**
     * Runs on each navigation change. Only the list itself resets multi-select; any other
     * destination locks the drawer closed.
     */
    private val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
        if (destination.id == R.id.tasksFragment) {
            hideMultiSelectToolbar()
            // Back on the list, the drawer that other destinations locked opens again.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

            // Reloads only when returning from a screen that edits tasks. For example, going list,
            // then priorityDialog, then list: the second call sees prevNavigationId equal to
            // priorityDialog and calls getAllTasks. Returning from settings does not reload.
            if (prevNavigationId in listOf(
                    R.id.statusDialog,
                    R.id.addReminderDialog,
                    R.id.priorityDialog,
                    R.id.addTaskFragment,
                    R.id.changeColorDialog
                )
            )
               mainViewModel.getAllTasks()

        } else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
        // Saved after the check so the next change compares against this destination.
        prevNavigationId = destination.id
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The manager is lateinit and only created in onViewCreated, but state can be saved before
        // any view exists. The check avoids reading it uninitialised.
        if (::mRecyclerViewExpandableItemManager.isInitialized) {
            val eimSavedState = mRecyclerViewExpandableItemManager.savedState
            outState.putParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER, eimSavedState)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setHasOptionsMenu(true)

        // Pans the window for the keyboard instead of resizing the list, and keeps the keyboard
        // hidden on entry.
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )

        // Tied to viewLifecycleOwner, so the callback goes away with the view. In multi-select,
        // Back only clears the selection; otherwise it finishes the activity instead of popping
        // the back stack.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {

                    when (isInEditMode) {
                        true -> hideMultiSelectToolbar()
                        false -> activity?.finish()
                    }
                }
            })

        return inflater.inflate(R.layout.tasks_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on the main dispatcher in order: prune reminders, settle the verification dialog,
        // refresh a stale id token, then re-expand the group of the last opened task.
        lifecycleScope.launch {

            val alarmHelper = AlarmHelper(requireActivity())
            alarmHelper.deleteRemindersThatPassedDate()

            // The dialog may still be showing, for example after returning from the mail app that
            // VerifyEmailActionHandler opens. reload fetches the current verified flag, and the
            // dialog closes once that flag is true.
            if (verifyDialog?.isShowing == true) {
                firebaseAuth.currentUser?.reload()?.addOnSuccessListener {
                    if (firebaseAuth.currentUser?.isEmailVerified == true) verifyDialog?.dismiss()
                }
            }

            // refresh the id token when the stored one is older than 30 minutes
            val timeStamp = System.currentTimeMillis()
            // A missing timestamp reads as 0, so the first check refreshes. With a stamp 31
            // minutes old, 1,860,000 exceeds 1,800,000 and a refresh is requested.
            if (timeStamp - (userPreferences.tokenTimeStamp.firstOrNull() ?: 0L)
                > 1_800_000L)
                firebaseAuth.currentUser?.getIdToken(true)?.addOnCompleteListener { task ->
                    lifecycleScope.launch { userPreferences.updateTokenTimeStamp(System.currentTimeMillis()) }
                    if (task.isSuccessful) task.result?.token?.let {
                        NetworkManager.token = it
                    }
                }

            // expand the group that holds the last opened task
            val itemId = LastOpenedItemHelper.lastItemId ?: return@launch
            // Waits 200 ms before searching tasksListHolder, which the allTasksFlow collector
            // fills asynchronously. If the task is not yet listed, no group opens, and lastItemId
            // is still cleared below.
            delay(200)

            // Index of the first group whose items include the id, or -1. With groups [3, 8] and
            // [5], id 5 gives 1.
            val groupItemIndex = tasksListHolder.indexOfFirst { it.items.map { item -> item.id }.any { id -> id == itemId } }

            if (groupItemIndex != -1) {
                mRecyclerViewExpandableItemManager.expandGroup(groupItemIndex)
                // Recording the group as expanded lets updateTasksAdapter open it again after
                // later data updates.
                mainViewModel.setGroupSavedState(groupItemIndex, true)
            }

            // Cleared so a later resume does not expand the same group again.
            LastOpenedItemHelper.lastItemId = null
        }
    }

    override fun onPause() {
        // While the theme changes, the flag is reset and positions are not saved; super.onPause
        // still runs on both paths.
        when (App.isThemeChanging) {
            true -> {
                App.isThemeChanging = false
                super.onPause()
                return
            }
            false -> { }
        }
        // Persists the order currently held by the adapter's provider before the fragment leaves
        // the foreground.
        mAdapter?.let { mainViewModel.updateListPositions(it.mProvider) }
        LastOpenedItemHelper.lastItemId = null
        super.onPause()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let { args = TasksFragmentArgs.fromBundle(it) }

        // The purchase check runs asynchronously, so isPurchased and isAmPm keep their defaults
        // until this coroutine resumes.
        premiumRepository = MakePurchaseViewModel()
        premiumRepository.initPurchase(requireActivity())
        lifecycleScope.launch {
            isPurchased = premiumRepository.isOwnedProduct()
            PlannduAnalytics.associatePremium(isPurchased)
            isAmPm = userPreferences.isAmPm().firstOrNull() ?: false
        }

        // Built directly here, so each view creation gets a new MainViewModel with the map from
        // TranslationManager. The internal field lets removeSelectedTasks read allTasks.
        mainViewModel = MainViewModel(
            userPreferences,
            repository,
            TranslationManager.getTranslatedMap(requireActivity())
        )

        // Hooking up elements
        emptyList = view.findViewById(R.id.empty_list)
        tasksList = view.findViewById(R.id.tasks_recycler_view)
        drawer = view.findViewById(R.id.drawer_layout)
        navigationView = view.findViewById(R.id.navigation_view)
        toolbar = view.findViewById(R.id.toolbar)
        appBarLayout = view.findViewById(R.id.app_bar_layout)
        closeToolbar = view.findViewById(R.id.toolbar_close)
        toolbarCounter = view.findViewById(R.id.toolbar_counter)

        // The drawer header views are found through header 0; the optional ones are nullable.
        val headerView = navigationView.getHeaderView(0)
        premiumButton = headerView.findViewById(R.id.upgrade_button)

        val name: TextView? = headerView?.findViewById(R.id.name)
        val name2: TextView? = headerView?.findViewById(R.id.name2)

        val upgradeText: TextView? = headerView?.findViewById(R.id.upgrade_text)

        val upgradeText2: TextView? = headerView?.findViewById(R.id.upgrade_text2)

        val premiumBtnIcon: ImageView? = headerView?.findViewById(R.id.crown_icon)

        val premiumUpgradedImage: ImageView? = headerView?.findViewById(R.id.upgraded_image)

        // Premium users get the upgraded drawer header instead of the upgrade offer
        lifecycleScope.launch {
            toolbar.hideOverflowMenu()
            // In the premium state, the upgrade offer views hide and the upgraded image, second
            // name and second text show; otherwise the layout's defaults stay.
            if (isPurchased) {
                premiumButton.visibility = View.GONE
                name?.visibility = View.GONE
                upgradeText?.visibility = View.GONE
                premiumBtnIcon?.visibility = View.GONE
                premiumUpgradedImage?.visibility = View.VISIBLE
                name2?.visibility = View.VISIBLE
                upgradeText2?.visibility = View.VISIBLE
            }
        }

        // These three destinations count as top level, so the toolbar shows the drawer icon there
        // rather than an up arrow. The fallback listener returns false, so an up press with
        // nowhere to go does nothing more.
        appBarConfiguration =
            AppBarConfiguration.Builder(
                setOf(
                    R.id.tasksFragment,
                    R.id.addTaskFragment,
                    R.id.calendarFragment
                )
            ).setOpenableLayout(drawer)
                .setFallbackOnNavigateUpListener { false }
                .build()

        // App bar configuration
        NavigationUI.setupWithNavController(
            toolbar,
            findNavController(),
            appBarConfiguration
        )

        // Removed again in onDestroyView, so the controller does not call into a destroyed view.
        findNavController().addOnDestinationChangedListener(listener)

        // Sets the burger icon as navigation icon
        toolbar.navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_burger)
        // Links the menu items to the main menu
        toolbar.setOnMenuItemClickListener { optionItemSelected(it) }

        // For multi-select, we close the toolbar (and restore the other toolbar)
        closeToolbar.clickDebounce {
            hideMultiSelectToolbar()
        }

        // Links the sections in the drawer menu to their actions
        navigationView.setNavigationItemSelectedListener {
            onSideMenuItemSelected(it)
        }

        premiumButton.clickDebounce {
            findNavController().safeNavigate(TasksFragmentDirections.actionTasksFragmentToPremiumDialog())
        }

        // Drag and drop initial setup
        mLayoutManager = LinearLayoutManager(requireContext())
        // Must run before the adapter below is built, because the adapter takes
        // mRecyclerViewExpandableItemManager. It also restores which groups were expanded from
        // savedInstanceState.
        configureDragDropList(savedInstanceState)

        // Expandable items configuration
        dataProvider = ExpandableDataProvider()
        // Starts empty; the allTasksFlow collector below supplies the real groups.
        dataProvider.setData(emptyList())

        val mItemAdapter = ItemsDraggableExpandableAdapter(
            mRecyclerViewExpandableItemManager,
            dataProvider
        )

        // The yellow, green and AM/PM settings reach the adapter only after this read finishes, so
        // rows bound earlier use the adapter's earlier values.
        lifecycleScope.launch {
            val isYellow = userPreferences.getIsYellowMode().firstOrNull() ?: false
            val isGreen = userPreferences.getIsGreenMode().firstOrNull() ?: false
            val isAmPm = userPreferences.isAmPm().firstOrNull() ?: false
            mItemAdapter.isYellow = isYellow
            mItemAdapter.isGreen = isGreen
            mItemAdapter.isAmPm = isAmPm
        }

        // Click, long-click, plus and drop events from rows come back through the listener built
        // in initEventListener.
        mItemAdapter.setEventListener(initEventListener())

        mAdapter = mItemAdapter
        // The shadow drawn under an item while it is dragged; the cast expects a nine-patch
        // resource.
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.material_shadow_z3) as NinePatchDrawable?)

        // Wrapping the drag and drop item in an adapter and link it to the recycler view
        mWrappedAdapter = mRecyclerViewExpandableItemManager.createWrappedAdapter(mItemAdapter)
        // The drag-drop wrapper wraps the expandable wrapper, and this outer adapter is the one
        // set on tasksList.
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mWrappedAdapter!!)
        // Animations for drag items
        val animator: GeneralItemAnimator = DraggableItemAnimator()
        // With change animations off, notifyItemChanged and notifyChildItemChanged redraw rows in
        // place during selection toggles.
        animator.supportsChangeAnimations = false
        tasksList.itemAnimator = animator
        tasksList.setHasFixedSize(false)

        // Sets connections between recycler view items, touch action guard, drag drop item manager
        mRecyclerViewTouchActionGuardManager.attachRecyclerView(tasksList)
        mRecyclerViewDragDropManager.attachRecyclerView(tasksList)
        mRecyclerViewExpandableItemManager.attachRecyclerView(tasksList)

        tasksList.layoutManager = mLayoutManager
        tasksList.adapter = mWrappedAdapter

        // Shows the verification dialog if the signed-in user still has to confirm the e-mail.
        verifyEmailLogic()

        // Each emission replaces tasksListHolder, rebuilds the adapter data and recomputes the
        // retention reminder. Collection stops with the view's lifecycle.
        mainViewModel.allTasksFlow
            .onEach { tasksGroups ->
                tasksListHolder.clear()
                tasksListHolder.addAll(tasksGroups)
                updateTasksAdapter(tasksGroups)
                updateRetentionReminders(tasksGroups)
            }.observeInLifecycle(viewLifecycleOwner)

        // Requests the first load; the result arrives through allTasksFlow above.
        mainViewModel.getAllTasks()

        // Starts outside multi-select, with the basic menu and the drawer icon.
        hideMultiSelectToolbar()

        // Any item from eventsFlow, whatever its content, triggers a full reload.
        mainViewModel.eventsFlow
            .onEach {
                mainViewModel.getAllTasks()
            }.observeInLifecycle(viewLifecycleOwner)

        viewLifecycleOwner.lifecycleScope.launch {
            // A new sort mode from the sort sheet reloads the list grouped the new way.
            mainViewModel.sortingMode.collect(SortTypeCollector(this@TasksFragment))
        }

        // The application context is passed, so the sync does not receive the activity itself.
        mainViewModel.syncTasksFromServer(requireActivity().applicationContext)

        // Offers premium on every 12th visit to users without it, unless the popup was already shown
        lifecycleScope.launch {
            val size = userPreferences.getUserVisits().firstOrNull()?.size ?: 0
            // The offer appears on visit counts 12, 24 and so on (not before any visit is counted).
            // The flag is set before navigating, so once it reads true this block won't open the
            // dialog again.
            if (size > 0 && size.mod(12) == 0 && !isPurchased && !LastOpenedItemHelper.annoyingPopupOpened) {
                LastOpenedItemHelper.annoyingPopupOpened = true
                findNavController().safeNavigate(TasksFragmentDirections.actionTasksFragmentToPremiumDialog())
                PlannduAnalytics.log("Tasks", "ad_premium_tasks")
            }
        }

        // POST_NOTIFICATIONS is a runtime permission from API 33 on, so the launcher is only
        // needed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setupNotificationsPermissions()
        }
    }


    /**
     * Apply retention reminders for unfinished tasks
     */
    private fun updateRetentionReminders(tasksList: List<TaskGroup>) {

        // A task counts as unfinished in two cases. With a start date, it counts when that date is
        // no later than six days from now, overdue ones included and whatever its status. Without
        // a date, it counts when it is not DONE and either has no text or lacks a fully ticked
        // checklist.
        val allActiveTasks = tasksList.flatMap { taskGroup ->
            taskGroup.items
        }
        var incompleteTasksCount = 0
        for (task in allActiveTasks) {
            if (task.startDate != null) {
                // Count dated tasks that fall within the next six days
                var sundayDate = Calendar.getInstance()
                // The limit is now plus six days at the current time of day. On Monday 09:00 it is
                // Sunday 09:00, so a task due Sunday 08:00 counts and one due the next Monday does
                // not.
                sundayDate.add(Calendar.DAY_OF_YEAR, 6)

                var taskDate: Calendar = Calendar.getInstance()!!
                taskDate.time = task.startDate!!

                // Not after the limit means on or before it, so past dates count too.
                if (!taskDate.time.after(sundayDate.time)) {
                    incompleteTasksCount += 1
                }
            } else {
                // If task is not done or has incomplete check boxes, mark them as incomplete
                if (task.status != TaskStatus.DONE) {
                    if (task.task != null && task.task!!.length > 0) {
                        // Ticks are parsed from the text, and those without a string node are
                        // dropped. Numbered and bullet lines are then left out, as they are not
                        // checkboxes.
                        var checklistTicks = task.task!!.getTicksFromString()
                        checklistTicks = checklistTicks.filter { it.stringNode != null }
                            .toMutableList()

                        // Check if all check points are completed. If not, add tasks to incomplete tasks count.
                        var checkStatus =
                            checklistTicks.filter { it.stringNode!!.isNumber == false && !it.stringNode!!.isBullet }
                        // The task counts unless at least one checkbox exists and every one is
                        // ticked. Three ticked of three is finished; two of three, or a text with
                        // no checkboxes, is unfinished.
                        if (!(checkStatus.isNotEmpty() && checkStatus.all { it.stringNode!!.checked })) {
                            incompleteTasksCount += 1
                        }
                    } else {
                        incompleteTasksCount += 1
                    }
                }
            }
        }

        // Set check up reminder for begining of the week
        val nextMonday = Calendar.getInstance()
        val dayOfWeek = nextMonday.get(Calendar.DAY_OF_WEEK)

        if (dayOfWeek != Calendar.MONDAY) {
            // Calendar numbers Sunday 1 to Saturday 7, and Monday is 2. On Wednesday (4) this adds
            // (2 + 7 - 4) % 7 = 5 days, and on Sunday (1) it adds 1. On Monday nothing is added,
            // so today is used.
            val daysToAdd = (Calendar.MONDAY + 7 - dayOfWeek) % 7
            nextMonday.add(Calendar.DAY_OF_YEAR, daysToAdd)
        }

        // The reminder time becomes 10:00:00.000 on that Monday.
        nextMonday.set(Calendar.HOUR_OF_DAY, 10)
        nextMonday.set(Calendar.MINUTE, 0)
        nextMonday.set(Calendar.SECOND, 0)
        nextMonday.set(Calendar.MILLISECOND, 0)

        // On a Monday after 10:00, the time computed above is already past. If checkIfTimePassed
        // reports so, both fixed reminder ids are removed and this call sets no retention
        // reminder.
        if (tasksViewModel.checkIfTimePassed(nextMonday.time)) {
            lifecycleScope.launch {
                alarmManager.removeReminder(
                    taskId = -2
                )

                alarmManager.removeReminder(
                    taskId = -3
                )
            }
            return
        }

        // The two fixed ids are alternatives: -2 carries the unfinished-task count and -3 the
        // message for none. Each branch removes the other id before adding its own, so both
        // messages are not left scheduled.
        if (incompleteTasksCount > 0) {
            val reminderTitle = getString(R.string.retention_with_tasks)
            val reminderBody = getString(R.string.retention_with_tasks_body)

            // The count is passed as a String, so the body's placeholder must accept a string; 4
            // unfinished tasks inserts 4.
            val formattedBody = String.format(reminderBody, incompleteTasksCount.toString())

            // Remove any previously set reminders
            lifecycleScope.launch {
                alarmManager.removeReminder(
                    -3
                )

                // A one-off reminder: no week days and empty repeat fields, with hour and minute
                // matching the 10:00 date.
                var reminder = AlarmNotification(
                    alarmNotificationId = -2,
                    hour = 10,
                    min = 0,
                    weekDays = emptyList(),
                    periodic = "",
                    repeat = "",
                    name = reminderTitle,
                    description = formattedBody,
                    date = nextMonday.time
                )

                alarmManager.addReminder(reminder)
            }
        } else {
            // Add retention reminder, if there are no tasks
            val reminderTitle = getString(R.string.retention_no_tasks)
            val reminderBody = getString(R.string.retention_no_tasks_body)

            // Remove any previously set reminders
            lifecycleScope.launch {
                alarmManager.removeReminder(
                    -2
                )

                var reminder = AlarmNotification(
                    alarmNotificationId = -3,
                    hour = 10,
                    min = 0,
                    weekDays = emptyList(),
                    periodic = "",
                    repeat = "",
                    name = reminderTitle,
                    description = reminderBody,
                    date = nextMonday.time
                )

                alarmManager.addReminder(reminder)
            }
        }
    }

    /**
     * The expandable manager is built from the saved parcel, or from null on a first start, which
     * gives a fresh state with no restored groups.
     */
    private fun configureDragDropList(savedInstanceState: Bundle?) {
        // Setup the expand, touch guard and drag actions on the list
        mRecyclerViewExpandableItemManager =
            RecyclerViewExpandableItemManager(savedInstanceState?.getParcelable(SAVED_STATE_EXPANDABLE_ITEM_MANAGER))
        // This fragment receives expand and collapse events; see onGroupExpand and
        // onGroupCollapse.
        mRecyclerViewExpandableItemManager.setOnGroupExpandListener(this)
        mRecyclerViewExpandableItemManager.setOnGroupCollapseListener(this)

        mRecyclerViewTouchActionGuardManager = RecyclerViewTouchActionGuardManager()
        // While item animations run, the guard intercepts vertical scrolling, so a scroll cannot
        // start mid-animation.
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true)
        mRecyclerViewTouchActionGuardManager.setEnabled(true)

        mRecyclerViewDragDropManager = RecyclerViewDragDropManager()
        // A drag starts from a move gesture. The lifted item animates in over 250 ms and floats at
        // 90% opacity, 106% size and a 6 degree tilt.
        mRecyclerViewDragDropManager.setInitiateOnMove(true)
        mRecyclerViewDragDropManager.setDragStartItemAnimationDuration(250)
        mRecyclerViewDragDropManager.setDraggingItemAlpha(0.9f)
        mRecyclerViewDragDropManager.setDraggingItemScale(1.06f)
        mRecyclerViewDragDropManager.setDraggingItemRotation(6.0f)
    }

    private fun verifyEmailLogic() {
        lifecycleScope.launch {
            val userEmail = userPreferences.userEmail.firstOrNull()
            val userTemp = userPreferences.userTemp.firstOrNull()

            // The dialog shows only for a signed-in, unverified user whose stored userEmail and
            // userTemp are both non-null and non-empty.
            if (firebaseAuth.currentUser != null && !firebaseAuth.currentUser!!.isEmailVerified && userEmail != null && userTemp != null && userEmail.length > 0 && userTemp.length > 0) {
                // Any earlier dialog is dismissed first, so at most one stays open and
                // verifyDialog points to the visible one.
                verifyDialog?.dismiss()
                // VerifyEmailActionHandler receives the index of the button pressed.
                verifyDialog =
                    VerifyDialog(
                        requireContext(),
                        VerifyEmailActionHandler(this@TasksFragment)
                    ).showAlertDialog()

                // Show verify account dialog
                verifyDialog?.show()
            }
        }
    }


    /**
     * One object serves the adapter's row callbacks. Click, long-click and plus turn the tapped
     * view into a flat adapter position, then into a packed group and child position through the
     * expandable manager.
     */
    private fun initEventListener() = object : EventListener,
        ItemsDraggableExpandableAdapter.EventListener {
        override fun onItemViewClicked(v: View?) {
            // The clicked view may sit inside the row (the group header), so its row is found first.
            val childPosition = tasksList.getChildAdapterPosition(tasksList.findContainingItemView(v ?: return) ?: return)
            if (childPosition == RecyclerView.NO_POSITION) {
                return
            }
            // For a group header the packed child part is NO_POSITION, so the check below ignores
            // header clicks apart from logging.
            val flatPosition = mRecyclerViewExpandableItemManager.getExpandablePosition(childPosition)
            val groupPosition = RecyclerViewExpandableItemManager.getPackedPositionGroup(flatPosition)
            val childPositionInGroup = RecyclerViewExpandableItemManager.getPackedPositionChild(flatPosition)
            if (groupPosition != RecyclerView.NO_POSITION && childPositionInGroup != RecyclerView.NO_POSITION) {
                val childData = dataProvider.getChildItem(groupPosition, childPositionInGroup)
                val taskId = childData?.id

                // In multi-select, a tap toggles the task's selection and redraws that row;
                // otherwise it opens the task in the editor.
                if (isInEditMode) {
                    // A row without child data toggles id 0.
                    changeToMultiSelect(groupPosition, taskId ?: 0)
                    mRecyclerViewExpandableItemManager.notifyChildItemChanged(groupPosition, childPositionInGroup) // Notify the adapter to update the item view
                    requireActivity().vibrate()
                } else {
                    goToAddTask(taskId)
                }
            }

            PlannduAnalytics.log("Tasks", "click_tasks")
        }

        // A long press enters multi-select from any state and toggles the pressed task.
        override fun onItemLongClicked(v: View?) {
            val childPosition = tasksList.getChildAdapterPosition(tasksList.findContainingItemView(v ?: return) ?: return)
            if (childPosition == RecyclerView.NO_POSITION) {
                return
            }
            val flatPosition = mRecyclerViewExpandableItemManager.getExpandablePosition(childPosition)
            val groupPosition = RecyclerViewExpandableItemManager.getPackedPositionGroup(flatPosition)
            val childPositionInGroup = RecyclerViewExpandableItemManager.getPackedPositionChild(flatPosition)
            if (childPositionInGroup != RecyclerView.NO_POSITION) {
                val childData = dataProvider.getChildItem(groupPosition, childPositionInGroup)
                val taskId = childData?.id

                changeToMultiSelect(groupPosition, taskId ?: 0)
                mAdapter?.notifyItemChanged(childPosition) // Update the state
            }
            PlannduAnalytics.log("Tasks", "long_click_tasks")
        }

        // The plus on a group header passes only the group index on to the fragment's
        // onPlusClicked.
        override fun onPlusClicked(v: View?) {
            val childPosition = tasksList.getChildAdapterPosition(tasksList.findContainingItemView(v ?: return) ?: return)
            if (childPosition == RecyclerView.NO_POSITION) {
                return
            }
            val flatPosition = mRecyclerViewExpandableItemManager.getExpandablePosition(childPosition)
            val groupPosition = RecyclerViewExpandableItemManager.getPackedPositionGroup(flatPosition)
            lifecycleScope.launch {
                this@TasksFragment.onPlusClicked(groupPosition)
            }

            PlannduAnalytics.log("Tasks", "plus_tasks")
        }

        // Called after a drop with source and target positions. The task is read from its source
        // position before updateTaskDetails changes it; then the target group is opened and its
        // expanded state saved.
        override fun onDraggedItem(
            fromGroupPosition: Int,
            toGroupPosition: Int,
            fromChildPosition: Int,
            toChildPosition: Int
        ) {

            if (fromGroupPosition != RecyclerView.NO_POSITION &&
                toChildPosition != RecyclerView.NO_POSITION &&
                fromChildPosition != RecyclerView.NO_POSITION
            ) {
                // Get the task data from the dataProvider
                val taskData = dataProvider.getChildItem(fromGroupPosition, fromChildPosition) ?: return

                // Update the task details
                updateTaskDetails(toGroupPosition, fromGroupPosition, fromChildPosition, taskData)

                // Expand the group and save its expanded state
                mRecyclerViewExpandableItemManager.expandGroup(toGroupPosition)
                mainViewModel.setGroupSavedState(toGroupPosition, true)
                hideMultiSelectToolbar()
            }

            PlannduAnalytics.log("Tasks", "drag_item_tasks")
        }
    }

    private fun updateTaskDetails(
        toGroupPosition: Int,
        fromGroupPosition: Int,
        fromChildPosition: Int,
        task: AbstractExpandableDataProvider.ChildData
    ) {
        // calendarToday becomes the new date, starting from now; calendar only supplies the old
        // date's hour and minute.
        val calendar = Calendar.getInstance()
        val calendarToday = Calendar.getInstance()

        lifecycleScope.launch {
            // A missing sort mode reads as 0.
            val currentSortingMode = mainViewModel.sortingMode.firstOrNull() ?: 0

            when (currentSortingMode) {
                SORT_PERSONAL -> {
                    // Sorted by group
                    when (toGroupPosition) {
                        0 -> mainViewModel.setTaskGroup(task.id, "personal")
                        1 -> mainViewModel.setTaskGroup(task.id, "work")
                        2 -> mainViewModel.setTaskGroup(task.id, "groceries")
                    }
                }
                SORT_DATE -> {
                    // Sorted by date
                    when (toGroupPosition) {
                        // Dropped at 14:20, the date becomes 15:20 today.
                        0 -> calendarToday.add(Calendar.HOUR_OF_DAY, 1) // 1 hour
                        1 -> {
                            // 1 day
                            calendarToday.add(Calendar.DAY_OF_YEAR, 1)
                            calendar.time = task.date ?: Date() // Use the existing time or current time if null
                            // Keeps the task's own time of day. A task at 09:30 dropped into group
                            // 1 on Tuesday afternoon becomes Wednesday 09:30, with seconds taken
                            // from now.
                            calendarToday.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY))
                            calendarToday.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE))
                        }

                        2 -> {
                            // 1 week
                            calendarToday.add(Calendar.DAY_OF_YEAR, 7)
                            calendar.time = task.date ?: Date() // Use the existing time or current time if null
                            calendarToday.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY))
                            calendarToday.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE))
                        }

                        3 -> {
                            // 1 month
                            calendarToday.add(Calendar.MONTH, 1)
                            calendar.time = task.date ?: Date() // Use the existing time or current time if null
                            calendarToday.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY))
                            calendarToday.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE))
                        }

                        else -> {
                            // "No date"
                            mainViewModel.setTaskDate(task.id, null) // Pass null for no date
                            // The provider row is updated in place, so the row shows no date
                            // before the next reload. Returning here skips the reminder update and
                            // scheduleJob below.
                            mAdapter?.mProvider?.updateChildItem(
                                fromGroupPosition,
                                fromChildPosition,
                                task.priority,
                                task.status,
                                task.groupName,
                                null // Pass null for no date
                            )
                            // Notify the adapter that the item has changed without changing groups
                            mRecyclerViewExpandableItemManager.notifyChildItemChanged(fromGroupPosition, fromChildPosition)
                            return@launch
                        }
                    }

                    // Persisted first, then mirrored into the provider row, so the row shows the
                    // new date without a reload.
                    mainViewModel.setTaskDate(task.id, calendarToday.time)
                    mAdapter?.mProvider?.updateChildItem(
                        fromGroupPosition,
                        fromChildPosition,
                        task.priority,
                        task.status,
                        task.groupName,
                        calendarToday.time
                    )
                    // Notify the adapter that the item has changed without changing groups
                    mRecyclerViewExpandableItemManager.notifyChildItemChanged(fromGroupPosition, fromChildPosition)
                    updateTaskReminderAfterDrop(task)
                }
                SORT_PRIORITY -> {
                    // Sorted by priority
                    when (toGroupPosition) {
                        0 -> mainViewModel.setTaskPriorityCritical(task.id)
                        1 -> mainViewModel.setTaskPriorityHigh(task.id)
                        2 -> mainViewModel.setTaskPriorityMedium(task.id)
                        3 -> mainViewModel.setTaskPriorityLow(task.id)
                        else -> mainViewModel.setTaskPriorityNone(task.id)
                    }
                }
                SORT_STATUS -> {
                    // Sorted by status
                    when (toGroupPosition) {
                        0 -> mainViewModel.setTaskStatusInProgress(task.id)
                        1 -> mainViewModel.setStatusTodo(task.id)
                        2 -> mainViewModel.setTaskStatusDone(task.id)
                        else -> mainViewModel.setStatusNone(task.id)
                    }
                }
            }
            // Runs in every case except the no-date drop, which returned earlier.
            tasksViewModel.scheduleJob(task.id.toString(), requireActivity().applicationContext, true)
        }
    }


    // Reschedules the reminder of a dropped task, or removes it when its time has passed
    private fun updateTaskReminderAfterDrop(task: AbstractExpandableDataProvider.ChildData) {
        // When the time is not reported as passed, the reminder is rebuilt from task.date, or from
        // now if that date is null.
        if (!tasksViewModel.checkIfTimePassed(task.date)) {
            val calendar = Calendar.getInstance()
            calendar.time = task.date ?: Date()

            // The stored repeat string becomes a RepeatingConfiguration or null; addTaskReminder
            // fills empty repeat values for null.
            val repeatingSplit = ReminderParser.repeatingStringToConfig(task.repeat)
            // 14:05 is written as 02:05 PM in 12-hour mode and as 14:05 otherwise, with the marker
            // following the default locale. This text is the fallback description in
            // addTaskReminder.
            val simpleDateFormat = SimpleDateFormat(if (isAmPm) "hh:mm a" else "HH:mm", Locale.getDefault())
            val timeFormatted = simpleDateFormat.format(calendar.time)

            lifecycleScope.launch {
                addTaskReminder(task, calendar, repeatingSplit, timeFormatted)
            }
        } else {
            lifecycleScope.launch {
                // Removes both the visible notification with the task's id and the stored
                // reminder.
                notificationManager.cancel(task.id)
                alarmManager.removeReminder(task.id)
            }
        }
    }

    // Apply data to adapter
    private fun updateTasksAdapter(tasksGroups: List<TaskGroup>) {
        // sortType is set before the new data is bound. The saved custom order from sortingSet, if
        // any, is applied on top of setData, and groups recorded as expanded are opened again.
        lifecycleScope.launch {
            mAdapter?.sortType = mainViewModel.sortingMode.firstOrNull() ?: 0
            dataProvider.setData(tasksGroups)
            try {
                val hashMap = mainViewModel.sortingSet.firstOrNull()
                if (hashMap != null) {
                    dataProvider.reSortData(hashMap)
                }
            } catch (e: Exception) {
                Timber.e("BAD BUT WHAT ELSE")
            }
            mAdapter?.mProvider = dataProvider
            mAdapter?.notifyDataSetChanged()
            // Saved group positions are strings. An entry that is not an integer, such as x, is
            // skipped, while 2 expands group 2 if it is closed.
            mainViewModel.getExpandedSavedState()?.mapNotNull { it.toIntOrNull() }?.forEach { gp ->
                if (!mRecyclerViewExpandableItemManager.isGroupExpanded(gp)) {
                    mRecyclerViewExpandableItemManager.expandGroup(gp)
                }
            }
        }
    }

    /**
     * Enters multi-select and toggles the id in the list kept for its group. Tapping task 7 in
     * group 1 gives {1: [7]}. Tapping it again gives {1: []}, the total is 0, and the toolbar goes
     * back to normal.
     */
    private fun changeToMultiSelect(groupPosition: Int, id: Int) {
        isInEditMode = true
        if (mAdapter?.selectedHashmap?.containsKey(groupPosition) == true) {
            val list = mAdapter?.selectedHashmap?.get(groupPosition) ?: arrayListOf()

            if (list.contains(id)) {
                list.remove(id)
            } else {
                list.add(id)
            }
            mAdapter?.selectedHashmap?.put(groupPosition, list)
        } else {
            mAdapter?.selectedHashmap?.put(groupPosition, arrayListOf(id))
        }
        // Groups left with empty lists count as 0 in this total.
        if (mAdapter?.selectedHashmap?.values?.sumBy { numbers -> numbers.size } == 0) {
            hideMultiSelectToolbar()
        } else {
            showMultiSelectToolbar()
        }
    }

    /**
     * Leaves multi-select. A selection map with any keys is replaced and the list redrawn. Then
     * the status bar, toolbar color, basic menu, drawer icon and scrolling toolbar are restored.
     */
    internal fun hideMultiSelectToolbar() {
        isInEditMode = false
        closeToolbar.visibility = View.GONE
        toolbarCounter.visibility = View.GONE
        toolbarCounter.text = "0"
        if (mAdapter?.selectedHashmap?.isNotEmpty() == true) {
            mAdapter?.selectedHashmap = HashMap()
            mAdapter?.notifyDataSetChanged()
        }
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.colorBackground)
        toolbar.menu.clear()
        toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBackground))
        toolbar.inflateMenu(R.menu.main_screen_options_basic)
        toolbar.setOnMenuItemClickListener { optionItemSelected(it) }
        toolbar.navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_burger)
        setToolbarScrollFlags()
    }

    /**
     * The counter shows the total selected across groups. The toolbar is pinned and fully
     * expanded, so the bulk actions stay on screen while scrolling.
     */
    private fun showMultiSelectToolbar() {
        toolbarCounter.text = mAdapter?.selectedHashmap?.values?.sumBy { numbers -> numbers.size }?.toString() ?: ""
        closeToolbar.visibility = View.VISIBLE
        toolbarCounter.visibility = View.VISIBLE
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.bottomBar)
        toolbar.menu.clear()
        toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.bottomBar))
        toolbar.inflateMenu(R.menu.main_screen_options_full)
        toolbar.setOnMenuItemClickListener { optionItemSelected(it) }
        toolbar.navigationIcon = null
        removeToolbarScrollFlags()
        (toolbar.parent as? AppBarLayout)?.setExpanded(true, true)
    }


    /**
     * A null id opens the editor for a new task, and the other arguments preset its group,
     * priority, status and date as strings. Nothing happens when findNavControllerSafely returns
     * null.
     */
    internal fun goToAddTask(id: Int? = null, preselectedGroup: Int? = null,
                            preSelectedPriority: String? = null,
                            preSelectedStatus: String? = null,
                            preSelectedDate: String? = null
    ) {
        findNavControllerSafely(R.id.tasksFragment)?.safeNavigate(
                TasksFragmentDirections.actionTasksFragmentToAddTaskFragment(
                        taskId = id?.toString(),
                        groupName = preselectedGroup?.toString(),
                        priority = preSelectedPriority,
                        status = preSelectedStatus,
                        date = preSelectedDate
                ))
    }

    private fun removeToolbarScrollFlags() {
        val params = toolbar.layoutParams as AppBarLayout.LayoutParams
        // Zero flags pin the toolbar in place.
        params.scrollFlags = 0
    }

    private fun setToolbarScrollFlags() {
        val params = toolbar.layoutParams as AppBarLayout.LayoutParams
        // The toolbar scrolls off with the list, comes back on any upward scroll, and snaps to
        // fully shown or fully hidden.
        params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
    }

    /**
     * Handled drawer items return true; unknown ids return false.
     */
    private fun onSideMenuItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.side_menu_settings -> {
            findNavController().safeNavigate(TasksFragmentDirections.actionTasksFragmentToSettingsFragment())
            PlannduAnalytics.log(screenName = "Tasks", event = "settings_side_menu")
            true
        }
        R.id.side_menu_help -> {
            findNavController().safeNavigate(TasksFragmentDirections.actionTasksFragmentToFeedbackFragment())
            PlannduAnalytics.log(screenName = "Tasks", event = "help_side_menu")
            true
        }
        R.id.side_menu_follow_us -> {
            // The dialog reports the choice as 0, 1 or 2, and each opens one follow-us page
            // through ShareUtil; other values do nothing.
            FollowUsDialog(requireContext()) {
                when (it) {
                    0 -> {
                        ShareUtil.followUsOnFacebook(requireContext())
                    }
                    1 -> {
                        ShareUtil.followUsOnInstagram(requireContext())
                    }
                    2 -> {
                        ShareUtil.followUsOnTwitter(requireContext())
                    }
                }
            }.showAlertDialog().show()
            PlannduAnalytics.log(screenName = "Tasks", event = "follow_us_side_menu")
            true
        }
        R.id.side_menu_invite -> {
            // The invite link is fetched on the IO dispatcher and the dialog is shown back on the
            // main dispatcher; a null link shows nothing.
            lifecycleScope.launch(Dispatchers.IO) {
                mainViewModel.inviteFriend()?.let { link ->
                    launch(Dispatchers.Main) {
                        showInviteFriendDialog(link)
                    }
                }
            }
            PlannduAnalytics.log(screenName = "Tasks", event = "invite_side_menu")
            true
        }
        R.id.side_menu_templates -> {
            findNavController().safeNavigate(TasksFragmentDirections.actionTasksFragmentToTemplateFragment())
            PlannduAnalytics.log(screenName = "Tasks", event = "templates_side_menu")
            true
        }
        R.id.side_menu_deleted -> {
            findNavController().safeNavigate(TasksFragmentDirections.actionTasksFragmentToDeletedFragment())
            PlannduAnalytics.log(screenName = "Tasks", event = "deleted_side_menu")
            true
        }
        else -> false
    }


    // Handles the actions of the toolbar menu; the focus action is not reported as consumed.
    private fun optionItemSelected(item: MenuItem): Boolean {
        // Color, delete, priority, status and reminder first store the provider's current order
        // with updateListPositions, then open their dialog or alert.
        return when (item.itemId) {
            R.id.menu_color_main -> {
                mAdapter?.let {
                    mainViewModel.updateListPositions(
                        it.mProvider
                    )
                }
                showColorBottomSheet()
                PlannduAnalytics.log("Tasks", "color_tasks")
                true
            }

            R.id.menu_collaborate_main -> {
                val allSelectedItems = getAllSelectedItems()
                val ids = allSelectedItems.map { it.first }
                // Collaboration works on the first selected task only. With nothing selected, or
                // no backend id for that task, the action stops but still reports the item as
                // handled.
                val selectedId = ids.firstOrNull() ?: return true
                val allIds: List<Int> = getAllIdsFromBackend(listOf(selectedId))
                if (allIds.isEmpty()) return true

                lifecycleScope.launch {
                    val isYellowMode = userPreferences.isYellowMode.firstOrNull() ?: false
                    val isGreenMode =
                        userPreferences.isGreenMode.firstOrNull() ?: false
                    // Without premium, the premium dialog opens instead of the collaborator
                    // dialog.
                    if (!isPurchased) {
                        PlannduAnalytics.log("Tasks", "ad_collab_tasks")
                        findNavController().safeNavigate(
                            TasksFragmentDirections
                                .actionTasksFragmentToPremiumDialog(),
                        )
                    } else {
                        PlannduAnalytics.log("Tasks", "collab_tasks")
                        // The collaborator dialog starts from the emails in the task's
                        // collaboratorId. It gets callbacks for inviting people to the backend ids
                        // and for removing collaborators.
                        val t = mainViewModel.getTaskFast(selectedId)
                        t?.let { task ->
                            val emails = tasksViewModel.parseCollaborationEmails(task.collaboratorId)
                            Timber.i("COLLAB current emails: $emails")
                            CollaboratorDialog(
                                requireContext(),
                                InviteCollaboratorsCallback(this@TasksFragment, allIds),
                                CollaboratorsDeletedCallback(task, this@TasksFragment)
                            )
                                .showAlertDialog(emails, isYellowMode, isGreenMode)
                                .show()
                        }
                    }
                }
                true
            }

            R.id.menu_copy_main -> {
                val triples = getAllSelectedItems()
                // The selection is read here, before hideMultiSelectToolbar below clears it; the
                // coroutine makes the copies later from this captured list.
                if (triples.isEmpty()) return true
                lifecycleScope.launch {
                    mainViewModel.allTasks.firstOrNull()?.filterNotNull()?.let { taskList ->
                        val selectedIds = triples.map { it.first }
                        taskList.filter { it.id in selectedIds }.forEach { task ->
                            // Get position data from the triples
                            val positionData = triples.find { it.first == task.id }
                            // The first argument is null, and the copy takes the source task's
                            // title, text, groups, color, status, priority, start date, repeat and
                            // duration, with WHITE for a missing color.
                            val newTaskId = mainViewModel.insertOrReplace(
                                null,
                                task.title ?: "",
                                task.task ?: "",
                                task.groups,
                                task.bgColor ?: BgColor.WHITE,
                                task.status,
                                task.priority,
                                null,
                                task.startDate,
                                task.repeat,
                                task.duration
                            )
                            // The copy is placed below the source task using its group and child
                            // position from the selection, or 0 when no entry is found.
                            mainViewModel.addNewPositionBelowItem(
                                newTaskId!!.toInt(),
                                positionData?.second ?: 0,
                                positionData?.third ?: 0
                            )
                            tasksViewModel.scheduleJob(
                                newTaskId.toString(),
                                requireActivity().applicationContext
                            )
                        }
                    }
                    // One reload after all copies are inserted.
                    mainViewModel.getAllTasks()
                }
                hideMultiSelectToolbar()
                // The toast does not wait for the coroutine above.
                Toast.makeText(
                    requireContext(),
                    getString(R.string.duplicated),
                    Toast.LENGTH_SHORT
                ).show()
                PlannduAnalytics.log("Tasks", "duplicate_tasks")
                true
            }

            R.id.menu_delete_main -> {
                mAdapter?.let {
                    mainViewModel.updateListPositions(
                        it.mProvider
                    )
                }
                showDeleteAlert()
                PlannduAnalytics.log("Tasks", "delete_tasks")
                true
            }

            // The sort dialog's choice comes back through sortingMode, which SortTypeCollector
            // collects.
            R.id.menu_filter_main -> {
                findNavController().safeNavigate(
                    TasksFragmentDirections
                        .actionTasksFragmentToSortDialog(),
                )
                PlannduAnalytics.log("Tasks", "filter_tasks")
                true
            }

            R.id.menu_flag_main -> {
                Timber.d("Priority clicked")
                mAdapter?.let {
                    mainViewModel.updateListPositions(
                        it.mProvider
                    )
                }
                showPriorityBottomSheet()
                PlannduAnalytics.log("Tasks", "priority_tasks")
                true
            }

            R.id.menu_status_main -> {
                mAdapter?.let {
                    mainViewModel.updateListPositions(
                        it.mProvider
                    )
                }
                showStatusBottomSheet()
                PlannduAnalytics.log("Tasks", "status_tasks")
                return true
            }

            R.id.menu_reminder_main -> {
                // On API 33 and later without the notification permission, the permission request
                // is shown instead. The launcher's callback opens the reminder sheet once
                // permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(
                            requireActivity(),
                            Manifest.permission.POST_NOTIFICATIONS
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        launchNotificationsPermission()
                        return true
                    }
                }
                mAdapter?.let {
                    mainViewModel.updateListPositions(
                        it.mProvider
                    )
                }
                showReminderBottomSheet()
                PlannduAnalytics.log("Tasks", "reminder_tasks")
                true
            }

            R.id.menu_share_main -> {
                val triples = getAllSelectedItems()
                if (triples.isEmpty()) return true

                val body: MutableList<String> = mutableListOf()

                lifecycleScope.launch {
                    mainViewModel.allTasks.firstOrNull()?.filterNotNull()?.let { taskList ->
                        val selectedIds = triples.map { it.first }
                        // Texts follow the order of allTasks, not the order of selection, one task
                        // per line.
                        taskList.filter { it.id in selectedIds }.forEach { task ->
                            body.add(task.bodyFormatted)
                        }
                    }
                    val finalStr = body.joinToString("\n") { it }
                    ShareCompat.IntentBuilder(requireContext())
                        .setType("text/plain")
                        .setText(finalStr)
                        .setChooserTitle(R.string.share_title)
                        .startChooser()
                }
                PlannduAnalytics.log("Tasks", "share_tasks")
                true
            }

            R.id.menu_search_main -> {
                showSearchView(item)
                PlannduAnalytics.log("Tasks", "search_tasks")
                true
            }

            // With nothing selected this does nothing. Otherwise, for premium users, only the
            // first selected task opens in focus mode.
            R.id.menu_focus_main -> {
                lifecycleScope.launch {
                    if (isPurchased) {
                        val selectedItem = getAllSelectedItems()
                        if (selectedItem.isEmpty()) {
                            return@launch
                        }
                        val selectedTaskId = selectedItem.first().first.toString()
                        PlannduAnalytics.log("Tasks", "focus_tasks")
                        // Navigate to FocusFragment
                        findNavController().safeNavigate(
                            TasksFragmentDirections.actionTasksFragmentToFocusFragment(
                                selectedTaskId
                            )
                        )
                    } else {
                        PlannduAnalytics.log("Tasks", "ad_focus_tasks")
                        findNavController().safeNavigate(
                            TasksFragmentDirections
                                .actionTasksFragmentToPremiumDialog()
                        )
                    }
                }
                false
            }

            else -> false
        }
    }


    /**
     * Each bulk-action dialog below receives the selected task ids as a string array; with no
     * selection the array is empty.
     */
    private fun showColorBottomSheet() {
        val allSelectedItems = getAllSelectedItems()
        findNavController().safeNavigate(
            TasksFragmentDirections.actionTasksFragmentToAddColorDialog(
                allSelectedItems.map { it.first.toString() }.toTypedArray(),
            ),
        )
    }

    private fun showReminderBottomSheet() {
        val allSelectedItems = getAllSelectedItems()
        findNavController().safeNavigate(
            TasksFragmentDirections.actionTasksFragmentToAddReminderDialog(
                allSelectedItems.map { it.first.toString() }.toTypedArray(),
            ),
        )
    }

    private fun showStatusBottomSheet() {
        val allSelectedItems = getAllSelectedItems()
        findNavController().safeNavigate(
            TasksFragmentDirections.actionTasksFragmentToStatusDialog(
                allSelectedItems.map { it.first.toString() }.toTypedArray(),
            ),
        )
    }

    private fun showPriorityBottomSheet() {
        val allSelectedItems = getAllSelectedItems()
        findNavController().safeNavigate(
            TasksFragmentDirections.actionTasksFragmentToPriorityDialog(
                allSelectedItems.map { it.first.toString() }.toTypedArray(),
            ),
        )
    }

    // Maps local task ids to the ids known by the backend.
    private fun getAllIdsFromBackend(ids: List<Int>): List<Int> =
        runBlocking {
            // runBlocking waits on the calling thread for the first allTasks value. Ids without a
            // task or with a null taskId are dropped, so [4, 9] can map to a single backend id.
            val allTasks: List<Task?> =
                mainViewModel.allTasks.firstOrNull() ?: emptyList()
            allTasks
                .filter { ids.contains(it?.id) }
                .mapNotNull { it?.taskId }
        }

    // Each entry holds the task id, its group id and its child position.
    private fun getAllSelectedItems(): ArrayList<Triple<Int, Int, Int>> {
        // Each triple is the task id, the group key from selectedHashmap, and the task's child
        // position from the provider. Ids the provider cannot place are left out.
        val selectedList = ArrayList<Triple<Int, Int, Int>>()
        mAdapter?.selectedHashmap?.toList()?.forEach {
            it.second.forEach { item ->
                mAdapter?.mProvider?.getChildPosition(item.toInt())?.let { position ->
                    selectedList.add(Triple(item.toInt(), it.first, position))
                }
            }
        }
        return selectedList
    }

    /**
     * Reloads tasks filtered by query and opens each collapsed group that currently has children.
     * Returning false lets the SearchView run its default submit handling.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        mainViewModel.getAllTasks(query)
        if (!query.isNullOrEmpty()) {
            val groupCount = mRecyclerViewExpandableItemManager.groupCount
            for (i in 0 until groupCount) {
                if (!mRecyclerViewExpandableItemManager.isGroupExpanded(i) &&
                    mRecyclerViewExpandableItemManager.getChildCount(i) > 0
                ) {
                    mRecyclerViewExpandableItemManager.expandGroup(i)
                }
            }
        }
        return false
    }

    private fun showSearchView(item: MenuItem) {
        (item.actionView as SearchView).apply {
            // Opens the search field expanded, with this fragment as listener, and drops the text
            // field's extra font padding.
            setIconifiedByDefault(true)
            this.isFocusableInTouchMode = true
            setOnQueryTextListener(this@TasksFragment)
            this.queryHint = getString(R.string.search_hint)
            this.isIconified = false
            findViewById<EditText>(androidx.appcompat.R.id.search_src_text)?.includeFontPadding = false
        }
    }

    private fun showDeleteAlert() {
        MaterialAlertDialogBuilder(requireContext(), R.style.DeleteDialogTheme).apply {
            // The count sums the selected ids over all groups. Above 1, the plural title and a
            // body are used; otherwise the body is empty.
            val selectedCount = mAdapter?.selectedHashmap?.toList()?.sumOf { it.second.size } ?: 0
            title(
                getString(
                    if (selectedCount > 1)R.string.alert_title_delete_selected else R.string.alert_title_delete,
                ),
            )
            message(if (selectedCount > 1)getString(R.string.alert_delete_body) else "")
            val itemId: String = getString(R.string.delete)
            positiveButton(itemId) {
                // Backend ids are mapped now, while allTasks still holds these tasks, before the
                // coroutine moves them to the Deleted list and deletes them locally.
                val selectedIds = getAllSelectedItems().map { it.first }
                val tasks: List<Int> = getAllIdsFromBackend(selectedIds)
                lifecycleScope.launch {
                    // The tasks go into the Deleted list first, so they can be restored from there.
                    removeSelectedTasks(selectedIds)
                    selectedIds.forEach { mainViewModel.deleteTaskLocally(it) }
                }
                // The list is built before the loop, so clearing selectedHashmap in the first pass
                // does not stop later items from being removed from the provider by group and id.
                getAllSelectedItems().forEach {
                    lifecycleScope.launch {
                        removeTaskReminder(it)
                    }
                    mAdapter?.selectedHashmap?.clear()
                    mAdapter?.mProvider?.removeChildById(it.second, it.first)
                }
                mAdapter?.notifyDataSetChanged()
                // Removes the tasks on the backend by their backend ids.
                mainViewModel.deleteAllTasks(tasks)
                hideMultiSelectToolbar()
            }
            val negativeText : String = getString(R.string.cancel)
            negativeButton(negativeText)
        }.create().show()
    }

    override fun onDestroyView() {
        // Releases the drag manager, detaches the animator and adapter, then frees the wrapper
        // chain. Nulling mAdapter turns later mAdapter?. calls into no-ops.
        mRecyclerViewDragDropManager.release()
        tasksList.itemAnimator = null
        tasksList.adapter = null
        mWrappedAdapter?.let {
            WrapperAdapterUtils.releaseAll(it)
            mWrappedAdapter = null
        }
        mAdapter = null
        findNavController().removeOnDestinationChangedListener(listener)
        super.onDestroyView()
    }

    /**
     * Clears the activity's support action bar once the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        (requireActivity() as AppCompatActivity).setSupportActionBar(null)
    }



    /**
     * Same as onQueryTextSubmit, but on each text change, so filtering follows typing; an empty
     * text reloads and expands nothing.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        mainViewModel.getAllTasks(newText)
        if(!newText.isNullOrEmpty()) {
            for (i in 0..<mRecyclerViewExpandableItemManager.groupCount) {
                if (!mRecyclerViewExpandableItemManager.isGroupExpanded(i)) {
                    if(mRecyclerViewExpandableItemManager.getChildCount(i) > 0) {
                        mRecyclerViewExpandableItemManager.expandGroup(i)
                    }

                }

            }
        }

        return false
    }

    override fun onGroupExpand(groupPosition: Int, fromUser: Boolean, payload: Any?) {
        // scrollToGroup gets 200.px as the child height and 16.px as the top and bottom margins.
        // It is skipped when the provider has no groups.
        val wrapHeight = 200.px
        val paddingHorizontal = 16.px
        if ((mAdapter?.mProvider?.groupCount ?: 0) > 0 ) mRecyclerViewExpandableItemManager.scrollToGroup(groupPosition, wrapHeight , paddingHorizontal, paddingHorizontal

        )
        // Only user expansions are saved, so groups opened from the saved state are not written
        // back again.
        if(fromUser) {
            mainViewModel.setGroupSavedState(groupPosition, true)
        }
    }

    /**
     * A user collapse drops that group's selection. If other selections remain, the counter
     * updates; otherwise multi-select ends much as in hideMultiSelectToolbar, but without
     * replacing the map or redrawing the list. The collapsed state is then saved.
     */
    override fun onGroupCollapse(groupPosition: Int, fromUser: Boolean, payload: Any?) {
        if(fromUser) {
            mAdapter?.selectedHashmap?.remove(groupPosition)
            if( (mAdapter?.selectedHashmap ?: hashMapOf()).toList().sumOf { it.second.size} > 0) {
                showMultiSelectToolbar()
            }
            else {
                isInEditMode = false
                closeToolbar.visibility = View.GONE
                toolbarCounter.visibility = View.GONE
                toolbarCounter.text = "0"
                requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.colorBackground)
                toolbar.menu.clear()
                toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBackground))
                toolbar.inflateMenu(R.menu.main_screen_options_basic)
                toolbar.setOnMenuItemClickListener {
                    optionItemSelected(it)
                }
                toolbar.navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_burger)
                setToolbarScrollFlags()

            }
            mainViewModel.setGroupSavedState(groupPosition, false)
        }
    }

    /**
     * The request goes through the launcher registered in setupNotificationsPermissions, whose
     * callback handles the answer.
     */
    private fun launchNotificationsPermission() {
        if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
            notificationsPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        else {
            notificationsPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }

    }

    private fun setupNotificationsPermissions() {
        // If granted, the current order is stored and the reminder sheet the user asked for opens.
        // If denied, a long toast explains the permission.
        notificationsPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if(it) {
                mAdapter?.let { adapter -> mainViewModel.updateListPositions(adapter.mProvider) }
                showReminderBottomSheet()
            }

            else {
                Toast.makeText(requireActivity(), getString(R.string.permission_notifications_tasks), Toast.LENGTH_LONG).show()
            }
        }
    }
}
