package com.meldevia.alldone.ui.task

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager
import com.meldevia.alldone.App
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.model.TaskGroup
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.remote.NetworkManager
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.ui.premium.MakePurchaseViewModel
import com.meldevia.alldone.ui.task.adapter.ExpandableDataProvider
import com.meldevia.alldone.ui.task.adapter.ItemsDraggableExpandableAdapter
import com.meldevia.alldone.util.AlarmHelper
import com.meldevia.alldone.util.LastOpenedItemHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class TasksFragment : Fragment(), SearchView.OnQueryTextListener,
    RecyclerViewExpandableItemManager.OnGroupCollapseListener,
    RecyclerViewExpandableItemManager.OnGroupExpandListener {

    internal val firebaseAuth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }
    private val notificationManager by lazy {
        requireActivity().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    private var navigationView: NavigationView? = null
    internal lateinit var mainViewModel: MainViewModel
    private lateinit var drawer: DrawerLayout
    private var appBarConfiguration: AppBarConfiguration? = null
    private var tasksList: RecyclerView? = null
    private var toolbar: MaterialToolbar? = null
    private var appBarLayout: AppBarLayout? = null
    private val tasksListHolder = mutableListOf<TaskGroup>()
    private var isAmPm = false
    private var emptyList: CardView? = null
    internal val userPreferences by lazy { UserPreferencesRepository(requireContext()) }
    internal val alarmManager by lazy { AlarmHelper(requireActivity()) }
    private val repository: TaskRepository by lazy { TaskRepository() }
    internal val tasksViewModel: TasksViewModel by lazy { TasksViewModel() }
    internal var verifyDialog: AlertDialog? = null
    private var dataProvider: ExpandableDataProvider? = null
    private var premiumButton: AppCompatTextView? = null
    private var premiumRepository: MakePurchaseViewModel? = null
    private var isPurchased = false
    private lateinit var notificationsPermissionLauncher: ActivityResultLauncher<String>

    // drag & drop manager
    private var mRecyclerViewDragDropManager: RecyclerViewDragDropManager? = null
    private lateinit var mRecyclerViewExpandableItemManager: RecyclerViewExpandableItemManager
    private var mRecyclerViewTouchActionGuardManager: RecyclerViewTouchActionGuardManager? = null

    // multiSelect vars
    private var isInEditMode: Boolean = false
    private lateinit var closeToolbar: ImageView
    private lateinit var toolbarCounter: TextView

    // adapter
    internal var mAdapter: ItemsDraggableExpandableAdapter? = null
    private var mWrappedAdapter: RecyclerView.Adapter<*>? = null
    private var mLayoutManager: RecyclerView.LayoutManager? = null

    private var prevNavigationId: Int? = null
    private var args: TasksFragmentArgs? = null

    private val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
        if (destination.id == R.id.tasksFragment) {
            hideMultiSelectToolbar()

            // Tasks are reloaded only when returning from screens that can change them. On the
            // first arrival prevNavigationId is null, so nothing is reloaded.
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
            // Any other destination keeps the drawer locked closed.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
        prevNavigationId = destination.id
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // State may be saved before the view set up the manager, and reading an uninitialized
        // lateinit would throw.
        if (::mRecyclerViewExpandableItemManager.isInitialized) {
            val eimSavedState = mRecyclerViewExpandableItemManager.savedState
            outState.putParcelable("RecyclerViewExpandableItemManager", eimSavedState)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setHasOptionsMenu(true)

        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )

        // The callback is tied to the view lifecycle, so it is removed with the view. Back first
        // leaves multi-select mode and only otherwise finishes the activity.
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
        lifecycleScope.launch {

            val alarmHelper = AlarmHelper(requireActivity())
            alarmHelper.deleteRemindersThatPassedDate()

            // This re-checks verification only while the dialog is open. The user is reloaded
            // first so that isEmailVerified reflects the server.
            if (verifyDialog?.isShowing == true) {
                firebaseAuth.currentUser?.reload()?.addOnSuccessListener {
                    if (firebaseAuth.currentUser?.isEmailVerified == true) verifyDialog?.dismiss()
                }
            }

            // refresh the id token when the stored one is older than 30 minutes
            val timeStamp = System.currentTimeMillis()
            // A missing stored timestamp counts as 0, so the first resume always forces a refresh.
            // 1_800_000 ms is 30 minutes.
            if (timeStamp - (userPreferences.tokenTimeStamp.firstOrNull() ?: 0L)
                > 1_800_000L)
                // The timestamp is updated when the call completes, even on failure, so a failed
                // refresh is not retried until another 30 minutes pass.
                firebaseAuth.currentUser?.getIdToken(true)?.addOnCompleteListener { task ->
                    lifecycleScope.launch { userPreferences.updateTokenTimeStamp(System.currentTimeMillis()) }
                    if (task.isSuccessful) task.result?.token?.let {
                        NetworkManager.setToken(it)
                    }
                }

            // expand the group that holds the last opened task
            val itemId = LastOpenedItemHelper.getLastItemId() ?: return@launch
            // The group lookup below reads tasksListHolder. If that list has not been filled yet,
            // no group matches and nothing is expanded.
            delay(200)

            // This is -1 when the list is empty or no group contains the item.
            val groupItemIndex = tasksListHolder.indexOfFirst { it.items.map { item -> item.id }.any { id -> id == itemId } }

            if (groupItemIndex != -1) {
                mRecyclerViewExpandableItemManager.expandGroup(groupItemIndex)
                // This records the expanded state in the view model as well, so it is not lost
                // when the list is rebuilt.
                mainViewModel.setGroupSavedState(groupItemIndex, true)
            }

            // The id is cleared so the expansion happens only once per opened item. It is also
            // cleared in onPause.
            LastOpenedItemHelper.setLastItemId(null)
        }
    }

    override fun onPause() {
        // During a theme change the fragment is recreated, so this pause skips saving positions
        // and clearing the last opened item, and that id survives into the new instance. The flag
        // is reset so only one pause is skipped.
        when (App.isThemeChanging) {
            true -> {
                App.isThemeChanging = false
                super.onPause()
                return
            }
            false -> { }
        }
        // This persists the current group and item order before leaving.
        mAdapter?.let { mainViewModel.updateListPositions(it.mProvider) }
        LastOpenedItemHelper.setLastItemId(null)
        super.onPause()
    }
}
