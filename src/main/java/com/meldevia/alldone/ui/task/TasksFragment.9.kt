package com.meldevia.alldone.ui.task

import android.os.Bundle
import android.view.MenuItem
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.extensions.title
import com.meldevia.alldone.extensions.message
import com.meldevia.alldone.extensions.positiveButton
import com.meldevia.alldone.extensions.negativeButton
import com.meldevia.alldone.model.Task
import com.meldevia.alldone.ui.task.adapter.ItemsDraggableExpandableAdapter
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.firstOrNull

class TasksFragment :
    Fragment(),
    SearchView.OnQueryTextListener,
    RecyclerViewExpandableItemManager.OnGroupExpandListener,
    RecyclerViewExpandableItemManager.OnGroupCollapseListener {
    private var emptyList: CardView? = null
    internal lateinit var mainViewModel: MainViewModel
    internal var mAdapter: ItemsDraggableExpandableAdapter? = null
    private var mWrappedAdapter: RecyclerView.Adapter<*>? = null
    private lateinit var mRecyclerViewExpandableItemManager: RecyclerViewExpandableItemManager
    private lateinit var mRecyclerViewDragDropManager: RecyclerViewDragDropManager
    private lateinit var tasksList: androidx.recyclerview.widget.RecyclerView

    private fun showColorBottomSheet() {
        val allSelectedItems = getAllSelectedItems()
        // Task ids are passed to the dialog as strings.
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
            // Only the first emission is read, and this blocks the calling thread until it
            // arrives; if the flow completes empty, no backend ids are returned.
            val allTasks: List<Task?> =
                mainViewModel.getAllTasks().firstOrNull() ?: emptyList()
            // Selected ids with no matching task or a null taskId are dropped, so the result can
            // be shorter than the input.
            allTasks
                .filter { ids.contains(it?.id) }
                .mapNotNull { it?.taskId }
        }

    // Each entry holds the task id, its group id and its child position.
    private fun getAllSelectedItems(): ArrayList<Triple<Int, Int, Int>> {
        val selectedList = ArrayList<Triple<Int, Int, Int>>()
        // Keys are group ids and values are the selected child ids; a child whose position can't
        // be resolved is skipped.
        mAdapter?.selectedHashmap?.toList()?.forEach {
            it.second.forEach { item ->
                mAdapter?.mProvider?.getChildPosition(item.toInt())?.let { position ->
                    selectedList.add(Triple(item.toInt(), it.first, position))
                }
            }
        }
        return selectedList
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        mainViewModel.getAllTasks(query)
        if (!query.isNullOrEmpty()) {
            // For a non-empty query, every group with children is expanded so matches are visible;
            // empty groups stay collapsed.
            val groupCount = mRecyclerViewExpandableItemManager.groupCount
            for (i in 0 until groupCount) {
                if (!mRecyclerViewExpandableItemManager.isGroupExpanded(i) &&
                    mRecyclerViewExpandableItemManager.getChildCount(i) > 0
                ) {
                    mRecyclerViewExpandableItemManager.expandGroup(i)
                }
            }
        }
        // Returning false lets the SearchView also perform its default submit action.
        return false
    }

    private fun showSearchView(item: MenuItem) {
        (item.actionView as SearchView).apply {
            isIconifiedByDefault = true
            this.isFocusableInTouchMode = true
            setOnQueryTextListener(this@TasksFragment)
            this.queryHint = getString(R.string.search_hint)
            this.isIconified = false
            findViewById<EditText>(androidx.appcompat.R.id.search_src_text)?.includeFontPadding = false
        }
    }

    private fun showDeleteAlert() {
        MaterialAlertDialogBuilder(requireContext(), R.style.DeleteDialogTheme).apply {
            // This counts children across all groups; more than one selects the plural title and a
            // body, while a single task gets an empty message.
            val selectedCount = mAdapter?.selectedHashmap?.toList()?.sumOf { it.second.size } ?: 0
            title(
                getString(
                    if (selectedCount > 1)R.string.alert_title_delete_selected else R.string.alert_title_delete,
                ),
            )
            message(if (selectedCount > 1)getString(R.string.alert_delete_body) else "")
            val itemId: String = getString(R.string.delete)
            positiveButton(itemId) {
                // The backend ids are looked up before the local deletes below, while the selected
                // tasks can still be found in the task list.
                val selectedIds = getAllSelectedItems().map { it.first }
                val tasks: List<Int> = getAllIdsFromBackend(selectedIds)
                lifecycleScope.launch {
                    mainViewModel.deleteRemindersByTaskIds(selectedIds)
                }
                // This iterates a list built before the loop, so clearing selectedHashmap inside
                // the loop does not stop the remaining deletions.
                getAllSelectedItems().forEach {
                    lifecycleScope.launch {
                        mainViewModel.cancelReminder(it.first)
                    }
                    mAdapter?.selectedHashmap?.clear()
                    mAdapter?.mProvider?.removeChildById(it.second, it.first)
                    mainViewModel.deleteTaskLocally(it.first)
                }
                mAdapter?.notifyDataSetChanged()
                mainViewModel.deleteAllTasks(tasks)
                hideMultiSelectToolbar()
            }
            val negativeText : String = getString(R.string.cancel)
            negativeButton(negativeText)
        }.create().show()
    }

    override fun onDestroyView() {
        // View-bound objects are released here because the fragment can outlive its view; mAdapter
        // is nullable for this reason.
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

    override fun onDestroy() {
        // This clears the toolbar this fragment set, so the activity doesn't keep a stale action
        // bar.
        super.onDestroy()
        (requireActivity() as AppCompatActivity).setSupportActionBar(null)
    }

    /**
     * This is kept as a single property instance so the same listener can be removed in
     * onDestroyView.
     */
    private val listener = NavController.OnDestinationChangedListener { controller: NavController, destination: NavDestination, arguments: Bundle? ->
        val isMainFragmentLvl = destination.id == controller.graph.startDestinationId
        // A missing or unknown status falls back to 0, the same as "to_do".
        val statusInt = when (arguments?.get("status_task") as? String?) {
            "to_do" -> 0
            "on_going" -> 1
            "done" -> 2
            else -> 0
        }
        // The list is only refreshed when the start destination is shown.
        if (isMainFragmentLvl) {
            mainViewModel.getTaskListAccToStatusPosition(statusInt)
        }
    }

}
