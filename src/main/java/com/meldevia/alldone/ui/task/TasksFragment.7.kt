package com.meldevia.alldone.ui.task

import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.findNavControllerSafely
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.ui.about.FollowUsDialog
import com.meldevia.alldone.ui.about.ShareUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TasksFragment : Fragment(),
        SearchView.OnQueryTextListener,
        RecyclerViewExpandableItemManager.OnGroupExpandListener,
        RecyclerViewExpandableItemManager.OnGroupCollapseListener {

    lateinit var mainViewModel: MainViewModel
    private lateinit var toolbar: MaterialToolbar

    private fun goToAddTask(id: Int? = null, preselectedGroup: Int? = null,
                            preSelectedPriority: String? = null,
                            preSelectedStatus: String? = null,
                            preSelectedDate: String? = null
    ) {
        // The ids are passed as strings, and a null id stays null. When no controller is returned,
        // the call is skipped and nothing happens.
        findNavControllerSafely(R.id.tasksFragment)?.safeNavigate(
                TasksFragmentDirections.actionTasksFragmentToAddTaskFragment(
                        elementId = id?.toString(),
                        preselectedGroup = preselectedGroup?.toString(),
                        preSelectedPriority = preSelectedPriority,
                        preSelectedStatus = preSelectedStatus,
                        preSelectedDate = preSelectedDate
                ))
    }

    private fun removeToolbarScrollFlags() {
        // This cast throws unless the toolbar's direct parent is an AppBarLayout.
        val params = toolbar.layoutParams as AppBarLayout.LayoutParams
        // Flags of 0 pin the toolbar so it no longer scrolls away.
        params.scrollFlags = 0
    }

    private fun setToolbarScrollFlags() {
        val params = toolbar.layoutParams as AppBarLayout.LayoutParams
        // The toolbar scrolls off with the content, comes back on any upward scroll and snaps
        // fully open or shut.
        params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
    }

    /**
     * Returning false for unknown items leaves them to other handlers.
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
            FollowUsDialog(requireContext()) {
                // The dialog reports the chosen row as an index: 0, 1 and 2 open Facebook,
                // Instagram and Twitter; any other value does nothing.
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
            // inviteFriend runs off the main thread; onInviteLink is switched back to Main and
            // called only when a link comes back, so a null result shows nothing. The analytics
            // event is logged at once, before the link arrives.
            lifecycleScope.launch(Dispatchers.IO) {
                mainViewModel.inviteFriend()?.let { link ->
                    launch(Dispatchers.Main) {
                        onInviteLink(link)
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
}
