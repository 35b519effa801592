package com.meldevia.alldone.ui.task

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.MaterialToolbar
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.px
import com.meldevia.alldone.ui.task.adapter.ItemsDraggableExpandableAdapter

class TasksFragment : Fragment(), SearchView.OnQueryTextListener, RecyclerViewExpandableItemManager.OnGroupExpandListener, RecyclerViewExpandableItemManager.OnGroupCollapseListener {
    private lateinit var mRecyclerViewExpandableItemManager: RecyclerViewExpandableItemManager
    var mAdapter: ItemsDraggableExpandableAdapter? = null
    lateinit var mainViewModel: MainViewModel
    private lateinit var toolbar: MaterialToolbar
    private lateinit var toolbarCounter: TextView
    private lateinit var closeToolbar: ImageView
    private var isInEditMode = false
    private lateinit var notificationsPermissionLauncher: ActivityResultLauncher<String>

    override fun onQueryTextChange(newText: String?): Boolean {
        mainViewModel.getAllTasks(newText)
        if(!newText.isNullOrEmpty()) {
            // Expand every collapsed group that has children so that matches are visible while a
            // query is typed. Groups without children stay collapsed, and an empty or null query
            // expands nothing.
            for (i in 0..<mRecyclerViewExpandableItemManager.groupCount) {
                if (!mRecyclerViewExpandableItemManager.isGroupExpanded(i)) {
                    if(mRecyclerViewExpandableItemManager.getChildCount(i) > 0) {
                        mRecyclerViewExpandableItemManager.expandGroup(i)
                    }

                }

            }
        }

        // Returning false reports the text change as not fully handled by this listener.
        return false
    }

    override fun onGroupExpand(groupPosition: Int, fromUser: Boolean, payload: Any?) {
        val wrapHeight = 200.px
        val paddingHorizontal = 16.px
        // A null adapter or provider counts as zero groups, so scrolling only happens when groups
        // exist.
        if ((mAdapter?.mProvider?.groupCount ?: 0) > 0 ) mRecyclerViewExpandableItemManager.scrollToGroup(groupPosition, wrapHeight , paddingHorizontal, paddingHorizontal

        )
        // Only user toggles are saved, so expansions made by the search do not overwrite the saved
        // state.
        if(fromUser) {
            mainViewModel.setGroupSavedState(groupPosition, true)
        }
    }

    override fun onGroupCollapse(groupPosition: Int, fromUser: Boolean, payload: Any?) {
        if(fromUser) {
            mAdapter?.selectedHashmap?.remove(groupPosition)
            // Count the selections left in all other groups. A null map counts as zero, which
            // leaves edit mode.
            if( (mAdapter?.selectedHashmap ?: hashMapOf()).toList().sumOf { it.second.size} > 0) {
                showMultiSelectToolbar()
            }
            else {
                isInEditMode = false
                closeToolbar.visibility = View.GONE
                toolbarCounter.visibility = View.GONE
                toolbarCounter.text = "0"
                requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.colorBackground)
                // Clear the menu before inflating so its items are not added twice.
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

    private fun launchNotificationsPermission() {
        if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
            notificationsPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        else {
            notificationsPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }

    }

    private fun setupNotificationsPermissions() {
        // Activity result launchers must be registered before the fragment reaches STARTED, or
        // registration throws.
        notificationsPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if(it) {
                // List positions are saved before the reminder sheet opens. With a null adapter
                // that save is skipped.
                mAdapter?.let { adapter -> mainViewModel.updateListPositions(adapter.mProvider) }
                showReminderBottomSheet()
            }

            else {
                Toast.makeText(requireActivity(), getString(R.string.permission_notifications_tasks), Toast.LENGTH_LONG).show()
            }
        }
    }
}
