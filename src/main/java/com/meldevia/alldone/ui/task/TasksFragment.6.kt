package com.meldevia.alldone.ui.task

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.model.AbstractExpandableDataProvider
import com.meldevia.alldone.model.TaskGroup
import com.meldevia.alldone.ui.task.adapter.ExpandableDataProvider
import com.meldevia.alldone.ui.task.adapter.ItemsDraggableExpandableAdapter
import com.meldevia.alldone.util.ReminderParser
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TasksFragment : Fragment(), SearchView.OnQueryTextListener, RecyclerViewExpandableItemManager.OnGroupExpandListener,
    RecyclerViewExpandableItemManager.OnGroupCollapseListener {

    internal lateinit var mainViewModel: MainViewModel

    private lateinit var dataProvider: ExpandableDataProvider
    private lateinit var mRecyclerViewExpandableItemManager: RecyclerViewExpandableItemManager
    internal var mAdapter: ItemsDraggableExpandableAdapter? = null

    private var isAmPm = false

    // multi select
    private var isInEditMode = false
    private lateinit var toolbar: MaterialToolbar
    private lateinit var closeToolbar: ImageView
    private lateinit var toolbarCounter: TextView

    // Reschedules the reminder of a dropped task, or removes it when its time has passed
    private fun updateTaskReminderAfterDrop(task: AbstractExpandableDataProvider.ChildData) {
        if (!tasksViewModel.checkIfTimePassed(task.date)) {
            val calendar = Calendar.getInstance()
            // A task without a date is scheduled from the current time.
            calendar.time = task.date ?: Date()

            val repeatingSplit = ReminderParser.repeatingStringToConfig(task.repeat)
            val simpleDateFormat = SimpleDateFormat(if (isAmPm) "hh:mm a" else "HH:mm", Locale.getDefault())
            val timeFormatted = simpleDateFormat.format(calendar.time)

            lifecycleScope.launch {
                updateTaskReminderInBackground(task, this@TasksFragment, calendar, repeatingSplit, timeFormatted)
            }
        } else {
            // The task's notification and its alarm are both removed by task id.
            lifecycleScope.launch {
                notificationManager.cancel(task.id)
                alarmManager.removeReminder(task.id)
            }
        }
    }

    // Apply data to adapter
    private fun updateTasksAdapter(tasksGroups: List<TaskGroup>) {
        lifecycleScope.launch {
            // Falls back to sort type 0 when the flow closes without emitting.
            mAdapter?.setSortType(mainViewModel.getSortingMode().firstOrNull() ?: 0)
            dataProvider.setData(tasksGroups)
            // If the saved ordering can't be applied, the error is logged and groups keep the
            // order passed to setData.
            try {
                val hashMap = mainViewModel.getSortingSet().firstOrNull()
                if (hashMap != null) {
                    dataProvider.reSortData(hashMap)
                }
            } catch (e: Exception) {
                Timber.e("BAD BUT WHAT ELSE")
            }
            mAdapter?.setMProvider(dataProvider)
            mAdapter?.notifyDataSetChanged()
            // Expanded groups are restored only after the new provider is set and notified, so the
            // positions refer to the new data. Saved entries that aren't numbers are dropped, and
            // groups already open are left alone.
            mainViewModel.getExpandedSavedState()?.mapNotNull { it.toIntOrNull() }?.forEach { gp ->
                if (!mRecyclerViewExpandableItemManager.isGroupExpanded(gp)) {
                    mRecyclerViewExpandableItemManager.expandGroup(gp)
                }
            }
        }
    }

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
        // Deselecting the last selected task leaves multi-select. Emptied group lists stay in the
        // map but add zero to the count.
        if (mAdapter?.selectedHashmap?.values?.sumBy { numbers -> numbers.size } == 0) {
            hideMultiSelectToolbar()
        } else {
            showMultiSelectToolbar()
        }
    }

    internal fun hideMultiSelectToolbar() {
        isInEditMode = false
        closeToolbar.visibility = View.GONE
        toolbarCounter.visibility = View.GONE
        toolbarCounter.text = "0"
        // The map is replaced and the list rebound only when something was selected, which avoids
        // a full redraw otherwise.
        if (mAdapter?.selectedHashmap?.isNotEmpty() == true) {
            mAdapter?.selectedHashmap = HashMap()
            mAdapter?.notifyDataSetChanged()
        }
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.colorBackground)
        // inflateMenu adds to the existing menu, so it is cleared first to avoid duplicate items.
        toolbar.menu.clear()
        toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorBackground))
        toolbar.inflateMenu(R.menu.main_screen_options_basic)
        toolbar.setOnMenuItemClickListener { optionItemSelected(it) }
        toolbar.navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_burger)
        setToolbarScrollFlags()
    }

    private fun showMultiSelectToolbar() {
        // Counts selected ids across all groups, e.g. 2 in group 0 and 1 in group 3 shows "3".
        toolbarCounter.text = mAdapter?.selectedHashmap?.values?.sumBy { numbers -> numbers.size }?.toString() ?: ""
        closeToolbar.visibility = View.VISIBLE
        toolbarCounter.visibility = View.VISIBLE
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.bottomBar)
        toolbar.menu.clear()
        toolbar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.bottomBar))
        toolbar.inflateMenu(R.menu.main_screen_options_full)
        toolbar.setOnMenuItemClickListener { optionItemSelected(it) }
        toolbar.navigationIcon = null
        // Scroll flags are removed and the app bar is expanded, so the selection toolbar can't be
        // scrolled out of view.
        removeToolbarScrollFlags()
        (toolbar.parent as? AppBarLayout)?.setExpanded(true, true)
    }

}
