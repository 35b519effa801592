package com.meldevia.alldone.ui.task

import android.graphics.drawable.NinePatchDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.extensions.observeInLifecycle
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.model.TaskGroup
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import com.meldevia.alldone.ui.task.adapter.ExpandableDataProvider
import com.meldevia.alldone.ui.task.adapter.ItemsDraggableExpandableAdapter
import com.meldevia.alldone.util.LastOpenedItemHelper
import com.meldevia.alldone.util.TranslationManager
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

// Excerpt of TasksFragment. This file shows part of the class: the view setup that runs
// in onViewCreated, including the toolbar, navigation drawer, drag-and-drop list, and the
// observers and coroutines that keep the task list and premium state in sync.
// Members used here but declared elsewhere in the class:
//   val userPreferences: UserPreferencesRepository
//   private val repository: TaskRepository
//   private fun updateRetentionReminders(tasksList: List<TaskGroup>)
//   private fun configureDragDropList(savedInstanceState: Bundle?)
//   private fun verifyEmailLogic()
//   private fun initEventListener()
//   private fun updateTasksAdapter(tasksGroups: List<TaskGroup>)
//   fun hideMultiSelectToolbar()
//   private fun onSideMenuItemSelected(item: MenuItem): Boolean
//   private fun optionItemSelected(item: MenuItem): Boolean
//   private fun setupNotificationsPermissions()
class TasksFragment :
    Fragment(),
    SearchView.OnQueryTextListener,
    RecyclerViewExpandableItemManager.OnGroupExpandListener,
    RecyclerViewExpandableItemManager.OnGroupCollapseListener {

    private var args: TasksFragmentArgs? = null

    // Main elements
    private lateinit var emptyList: CardView
    private lateinit var tasksList: RecyclerView
    private lateinit var drawer: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var premiumButton: AppCompatTextView
    private lateinit var toolbar: MaterialToolbar
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var appBarConfiguration: AppBarConfiguration

    // View model
    lateinit var mainViewModel: MainViewModel

    // Multi-select toolbar elements
    private lateinit var closeToolbar: ImageView

    private lateinit var toolbarCounter: TextView
    private var isAmPm: Boolean = false

    private lateinit var dataProvider: ExpandableDataProvider

    // Manages to drag and expand/collapse functionalities
    private lateinit var mRecyclerViewExpandableItemManager: RecyclerViewExpandableItemManager
    private lateinit var mRecyclerViewDragDropManager: RecyclerViewDragDropManager
    private lateinit var mRecyclerViewTouchActionGuardManager: RecyclerViewTouchActionGuardManager

    internal lateinit var mAdapter: ItemsDraggableExpandableAdapter
    private lateinit var mLayoutManager: RecyclerView.LayoutManager
    private var mWrappedAdapter: RecyclerView.Adapter<*>? = null

    private lateinit var premiumRepository: MakePurchaseViewModel
    private var isPurchased = false

    // Tasks currently shown (needed for performing operations on tasks)
    private val tasksListHolder: MutableList<TaskGroup> = mutableListOf()

    private val listener = NavController.OnDestinationChangedListener { _, _, _ -> }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // args stays null when the fragment has no arguments bundle.
        arguments?.let { args = TasksFragmentArgs.fromBundle(it) }

        // Also a fresh instance on every onViewCreated; the owned-product check below runs again
        // each time.
        premiumRepository = MakePurchaseViewModel()
        premiumRepository.initPurchase(requireActivity())
        lifecycleScope.launch {
            // isPurchased stays false until this call returns.
            isPurchased = premiumRepository.isOwnedProduct()
            PlannduAnalytics.associatePremium(isPurchased)
            // An empty preference flow falls back to 24-hour time.
            isAmPm = userPreferences.isAmPm().firstOrNull() ?: false
        }

        // Built with its constructor rather than a ViewModelProvider, so each onViewCreated gets a
        // new instance and nothing in it survives a configuration change.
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

        // These destinations count as top level, so the toolbar shows the drawer icon instead of
        // an up arrow; the fallback reports up navigation as not handled.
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
        // This must run before the expandable and drag-and-drop managers are used below; reading
        // them earlier throws UninitializedPropertyAccessException.
        configureDragDropList(savedInstanceState)

        // Expandable items configuration
        dataProvider = ExpandableDataProvider()
        // An empty data set gives the adapter something to bind before the first task list
        // arrives.
        dataProvider.setData(emptyList())

        val mItemAdapter = ItemsDraggableExpandableAdapter(
            mRecyclerViewExpandableItemManager,
            dataProvider
        )

        lifecycleScope.launch {
            val isYellow = userPreferences.getIsYellowMode().firstOrNull() ?: false
            val isGreen = userPreferences.getIsGreenMode().firstOrNull() ?: false
            // A separate read for the adapter; the field set in the first coroutine is not used
            // here.
            val isAmPm = userPreferences.isAmPm().firstOrNull() ?: false
            mItemAdapter.setYellow(isYellow)
            mItemAdapter.setGreen(isGreen)
            mItemAdapter.setAmPm(isAmPm)
        }

        mItemAdapter.setEventListener(initEventListener())

        mAdapter = mItemAdapter
        // The nullable cast passes a null drawable through, but a resource that isn't a nine-patch
        // throws ClassCastException.
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.material_shadow_z3) as NinePatchDrawable?)

        // Wrapping the drag and drop item in an adapter and link it to the recycler view
        mWrappedAdapter = mRecyclerViewExpandableItemManager.createWrappedAdapter(mItemAdapter)
        // The drag-and-drop wrapper must be the outermost layer around the expandable wrapper;
        // this outer adapter is the one given to the RecyclerView.
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mWrappedAdapter!!)
        // Animations for drag items
        val animator: GeneralItemAnimator = DraggableItemAnimator()
        // With change animations on, an update puts a second view holder on screen for the same
        // item while it may be dragged or expanded.
        animator.supportsChangeAnimations = false
        tasksList.itemAnimator = animator
        tasksList.setHasFixedSize(false)

        // Sets connections between recycler view items, touch action guard, drag drop item manager
        mRecyclerViewTouchActionGuardManager.attachRecyclerView(tasksList)
        mRecyclerViewDragDropManager.attachRecyclerView(tasksList)
        mRecyclerViewExpandableItemManager.attachRecyclerView(tasksList)

        // Set after the managers are attached, so the wrapped adapter is shown with their touch
        // handling in place.
        tasksList.layoutManager = mLayoutManager
        tasksList.adapter = mWrappedAdapter

        verifyEmailLogic()

        mainViewModel.allTasksFlow
            .onEach { tasksGroups ->
                tasksListHolder.clear()
                tasksListHolder.addAll(tasksGroups)
                updateTasksAdapter(tasksGroups)
                updateRetentionReminders(tasksGroups)
            }.observeInLifecycle(viewLifecycleOwner)

        // Requested after the collector is registered so the result reaches the adapter.
        mainViewModel.getAllTasks()

        // The screen starts with the regular toolbar, not the multi-select one.
        hideMultiSelectToolbar()

        mainViewModel.eventsFlow
            .onEach {
                // Any event reloads the whole task list.
                mainViewModel.getAllTasks()
            }.observeInLifecycle(viewLifecycleOwner)

        lifecycleScope.launch {
            mainViewModel.getSortingMode().collect { sortingValue ->
                tasksListHolder.clear()
                updateTasksAdapter(tasksListHolder)
            }
        }

        mainViewModel.syncTasksFromServer(requireActivity().applicationContext)

        // Offers premium on every 12th visit to users without it, unless the popup was already shown
        lifecycleScope.launch {
            val size = userPreferences.getUserVisits().firstOrNull()?.size ?: 0
            // Zero visits also passes the mod check, so the offer can appear on visit counts 0,
            // 12, 24 and so on. The flag is set before navigating, so once it reads true this
            // block won't open the dialog again.
            if (size.mod(12) == 0 && !isPurchased && !LastOpenedItemHelper.getAnnoyingPopupOpened()) {
                LastOpenedItemHelper.setAnnoyingPopupOpened(true)
                findNavController().safeNavigate(TasksFragmentDirections.actionTasksFragmentToPremiumDialog())
                PlannduAnalytics.log("Tasks", "ad_premium_tasks")
            }
        }

        // The notification runtime permission exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setupNotificationsPermissions()
        }
    }

}
