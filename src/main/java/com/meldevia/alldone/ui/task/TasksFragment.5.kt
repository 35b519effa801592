package com.meldevia.alldone.ui.task

import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.extensions.vibrate
import com.meldevia.alldone.model.AbstractExpandableDataProvider
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.ui.task.adapter.ExpandableDataProvider
import com.meldevia.alldone.ui.task.adapter.ItemsDraggableExpandableAdapter
import java.util.Calendar
import java.util.Date
import java.util.EventListener
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class TasksFragment : Fragment(),
    SearchView.OnQueryTextListener,
    RecyclerViewExpandableItemManager.OnGroupExpandListener,
    RecyclerViewExpandableItemManager.OnGroupCollapseListener {

    private var isInEditMode = false
    var mAdapter: ItemsDraggableExpandableAdapter? = null
    private lateinit var mRecyclerViewExpandableItemManager: RecyclerViewExpandableItemManager
    lateinit var mainViewModel: MainViewModel
    private lateinit var tasksList: RecyclerView
    private lateinit var dataProvider: ExpandableDataProvider

    private fun initEventListener() = object : EventListener,
        ItemsDraggableExpandableAdapter.EventListener {
        override fun onItemViewClicked(v: View) {
            val childPosition = tasksList.getChildAdapterPosition(v)
            if (childPosition == RecyclerView.NO_POSITION) {
                return
            }
            // Converts the flat adapter position into a packed group/child position so it can be
            // looked up in the data provider.
            val flatPosition = mRecyclerViewExpandableItemManager.getExpandablePosition(childPosition)
            val groupPosition = RecyclerViewExpandableItemManager.getPackedPositionGroup(flatPosition)
            val childPositionInGroup = RecyclerViewExpandableItemManager.getPackedPositionChild(flatPosition)
            // A group header row unpacks to a child index of NO_POSITION, so header clicks neither
            // select nor open a task.
            if (groupPosition != RecyclerView.NO_POSITION && childPositionInGroup != RecyclerView.NO_POSITION) {
                val childData = dataProvider.getChildItem(groupPosition, childPositionInGroup)
                val taskId = childData?.id

                // In edit mode a tap toggles selection instead of opening the task editor.
                if (isInEditMode) {
                    // A missing child item is passed on as id 0.
                    changeToMultiSelect(groupPosition, taskId ?: 0)
                    mRecyclerViewExpandableItemManager.notifyChildItemChanged(groupPosition, childPositionInGroup) // Notify the adapter to update the item view
                    requireActivity().vibrate()
                } else {
                    goToAddTask(taskId)
                }
            }

            // Logged for any tap on a row that is still bound, including group headers.
            PlannduAnalytics.log("Tasks", "click_tasks")
        }

        override fun onItemLongClicked(v: View) {
            val childPosition = tasksList.getChildAdapterPosition(v)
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
                // This uses the flat adapter position, while the click path above notifies through
                // the expandable manager.
                mAdapter?.notifyItemChanged(childPosition) // Update the state
            }
            PlannduAnalytics.log("Tasks", "long_click_tasks")
        }

        override fun onPlusClicked(v: View) {
            val childPosition = tasksList.getChildAdapterPosition(v)
            if (childPosition == RecyclerView.NO_POSITION) {
                return
            }
            val flatPosition = mRecyclerViewExpandableItemManager.getExpandablePosition(childPosition)
            val groupPosition = RecyclerViewExpandableItemManager.getPackedPositionGroup(flatPosition)
            // Runs in lifecycleScope, so the work is cancelled when the fragment is destroyed. The
            // analytics call below does not wait for it.
            lifecycleScope.launch {
                onPlusClickedBody(groupPosition, this@TasksFragment)
            }

            PlannduAnalytics.log("Tasks", "plus_tasks")
        }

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
                // Saving the expanded state keeps the target group open when the list is rebuilt.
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
        // calendar only supplies the task's existing hour and minute. calendarToday starts at now
        // and becomes the new due date.
        val calendar = Calendar.getInstance()
        val calendarToday = Calendar.getInstance()

        lifecycleScope.launch {
            // An empty sorting-mode flow is treated as mode 0 (sorted by group).
            val currentSortingMode = mainViewModel.sortingMode.firstOrNull() ?: 0

            // Modes are 0 group, 1 date, 2 priority and 3 status. Any other mode changes nothing,
            // but the job below is still scheduled.
            when (currentSortingMode) {
                0 -> {
                    // Sorted by group
                    when (toGroupPosition) {
                        // Group positions past 2 leave the task's group unchanged.
                        0 -> mainViewModel.setTaskGroup(task.id, "personal")
                        1 -> mainViewModel.setTaskGroup(task.id, "work")
                        2 -> mainViewModel.setTaskGroup(task.id, "groceries")
                    }
                }
                1 -> {
                    // Sorted by date
                    when (toGroupPosition) {
                        // Dropping into the first date group sets the task to now plus one hour,
                        // for example 14:20 becomes 15:20.
                        0 -> calendarToday.add(Calendar.HOUR_OF_DAY, 1) // 1 hour
                        1 -> {
                            // 1 day
                            calendarToday.add(Calendar.DAY_OF_YEAR, 1)
                            calendar.time = task.date ?: Date() // Use the existing time or current time if null
                            // The result is tomorrow at the task's own time, for example 09:30.
                            // Seconds and milliseconds come from the current clock.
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
                            // The local item is updated in place at its old position, and the list
                            // is only notified that it changed.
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
                            // This early return skips both the reminder update and scheduleJob at
                            // the end, so clearing a date reschedules nothing.
                            return@launch
                        }
                    }

                    // The date is written through the view model first, then mirrored into the
                    // provider so the row shows it without a reload.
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
                2 -> {
                    // Sorted by priority
                    when (toGroupPosition) {
                        0 -> mainViewModel.setTaskPriorityCritical(task.id)
                        1 -> mainViewModel.setTaskPriorityHigh(task.id)
                        2 -> mainViewModel.setTaskPriorityMedium(task.id)
                        3 -> mainViewModel.setTaskPriorityLow(task.id)
                        else -> mainViewModel.setTaskPriorityNone(task.id)
                    }
                }
                3 -> {
                    // Sorted by status
                    when (toGroupPosition) {
                        0 -> mainViewModel.setTaskStatusInProgress(task.id)
                        1 -> mainViewModel.setStatusTodo(task.id)
                        2 -> mainViewModel.setTaskStatusDone(task.id)
                        else -> mainViewModel.setStatusNone(task.id)
                    }
                }
            }
            // Reached by every mode except the "No date" path.
            tasksViewModel.scheduleJob(task.id.toString(), requireActivity().applicationContext, true)
        }
    }
}
