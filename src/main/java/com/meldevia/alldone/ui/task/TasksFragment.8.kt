package com.meldevia.alldone.ui.task

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.bodyFormatted
import com.meldevia.alldone.extensions.safeNavigate
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.ui.task.adapter.ItemsDraggableExpandableAdapter
import com.meldevia.alldone.ui.task.dialogs.CollaboratorDialog
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import timber.log.Timber

class TasksFragment : Fragment(),
    SearchView.OnQueryTextListener,
    RecyclerViewExpandableItemManager.OnGroupExpandListener,
    RecyclerViewExpandableItemManager.OnGroupCollapseListener {

    private var isPurchased = false
    private lateinit var mainViewModel: MainViewModel
    private var mAdapter: ItemsDraggableExpandableAdapter? = null

    // Handles the actions of the toolbar menu; the focus action is not reported as consumed.
    private fun optionItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Positions are saved from the adapter's provider before the sheet opens, so the
            // stored order matches the list on screen. The save is skipped while the adapter is
            // null.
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
                val allSelectedItems = allSelectedItems
                val ids = allSelectedItems.map { it.first }
                // Only the first selected id is used for the lookup. Selection order decides which
                // task's collaborators are shown.
                val selectedId = ids.firstOrNull() ?: return true
                // The backend id list, not the selection, is what collaborators are added to. An
                // empty result ends the action with no dialog and no premium prompt.
                val allIds: List<Int> = getAllIdsFromBackend(listOf(selectedId))
                if (allIds.isEmpty()) return true

                lifecycleScope.launch {
                    // Each preference is read once from its flow. If the flow completes without a
                    // value, the mode defaults to false.
                    val isYellowMode = userPreferences.isYellowMode.firstOrNull() ?: false
                    val isGreenMode =
                        userPreferences.isGreenMode.firstOrNull() ?: false
                    // Without a purchase, the premium dialog opens instead of the collaborator
                    // dialog and a separate analytics event is logged.
                    if (!isPurchased) {
                        PlannduAnalytics.log("Tasks", "ad_collab_tasks")
                        findNavController().safeNavigate(
                            TasksFragmentDirections
                                .actionTasksFragmentToPremiumDialog(),
                        )
                    } else {
                        PlannduAnalytics.log("Tasks", "collab_tasks")
                        val t = mainViewModel.getTaskFast(selectedId)
                        t?.let { task ->
                            val emails = tasksViewModel.parseCollaborationEmails(task.collaboratorId)
                            Timber.i("COLLAB current emails: $emails")
                            CollaboratorDialog(
                                requireContext(),
                                { emailList -> tasksViewModel.addCollaborators(allIds, emailList) },
                                { email -> tasksViewModel.removeCollaborator(task, email) }
                            )
                                .showAlertDialog(emails, isYellowMode, isGreenMode)
                                .show()
                        }
                    }
                }
                true
            }

            R.id.menu_copy_main -> {
                val triples = allSelectedItems
                if (triples.isEmpty()) return true
                lifecycleScope.launch {
                    // Only the first emission of allTasks is copied from, and null entries are
                    // dropped. Copies are made in list order, not selection order.
                    mainViewModel.allTasks.firstOrNull()?.filterNotNull()?.let { taskList ->
                        val selectedIds = triples.map { it.first }
                        taskList.filter { it.id in selectedIds }.forEach { task ->
                            // Get position data from the triples
                            val positionData = triples.find { it.first == task.id }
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
                            // insertOrReplace must return an id here. A null makes the !! throw,
                            // and the remaining tasks are not copied.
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
                    // The list reloads once, after every copy has been inserted and scheduled.
                    mainViewModel.getAllTasks()
                }
                // The toolbar is hidden and the toast is shown right away. Both can appear before
                // the coroutine has written any copy.
                hideMultiSelectToolbar()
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
                // POST_NOTIFICATIONS is a runtime permission only from API 33. If it is not
                // granted, the permission is requested and the action stops, so the user has to
                // pick reminder again.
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
                val triples = allSelectedItems
                if (triples.isEmpty()) return true

                val body: MutableList<String> = mutableListOf()

                // The share text is built inside the coroutine from one snapshot of allTasks. If
                // no selected id matches, an empty string is shared.
                lifecycleScope.launch {
                    mainViewModel.allTasks.firstOrNull()?.filterNotNull()?.let { taskList ->
                        val selectedIds = triples.map { it.first }
                        taskList.filter { it.id in selectedIds }.forEach { task ->
                            body.add(task.bodyFormatted)
                        }
                    }
                    // Each task's formatted body goes on its own line. For two tasks that gives
                    // "A\nB".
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

            R.id.menu_focus_main -> {
                // The purchase check and the selection read run later, inside the coroutine, not
                // when the item is tapped.
                lifecycleScope.launch {
                    if (isPurchased) {
                        val selectedItem = allSelectedItems
                        if (selectedItem.isEmpty()) {
                            return@launch
                        }
                        // Only the first selected task is focused, and its id is passed as a
                        // string.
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
                // The result is returned before the coroutine runs, whatever it ends up doing.
                false
            }

            else -> false
        }
    }
}
