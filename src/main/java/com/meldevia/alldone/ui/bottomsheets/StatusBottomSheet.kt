/*
 * Shows a bottom sheet that lets the user set the workflow status of one or more tasks and then
 * queues background sync work for those that are shared. Task ids come from the fragment arguments
 * as strings and are parsed once in onViewCreated, which then fills a four-option list and marks
 * the current status of the first task after reading colour-mode preferences. Picking an option
 * applies that status to every parsed id through the view model. It then queues one
 * UpdateTaskWorker request per task that has a collaborator id, and closes the sheet.
 */
package com.meldevia.alldone.ui.bottomsheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.model.OptionItem
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.service.UpdateTaskWorker
import com.meldevia.alldone.ui.task.adapter.OptionsSelectableAdapter
import com.meldevia.alldone.util.TranslationManager
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class StatusBottomSheet : BottomSheetDialogFragment() {
    /**
     * Lazy, so the repository is built on first use, when the fragment is attached and
     * requireContext() can succeed.
     */
    private val userPreferences: UserPreferencesRepository by lazy { UserPreferencesRepository(requireContext()) }
    private val repository: TaskRepository by lazy { TaskRepository(DatabaseManager.provideTaskDao()) }
    lateinit var mainViewModel: MainViewModel
    private lateinit var priorityTitle: TextView
    private lateinit var priorityRecyclerView: RecyclerView
    private lateinit var container: ConstraintLayout
    private var args: PriorityBottomSheetArgs? = null
    /**
     * Parsed ids in argument order; an entry that is not a valid integer becomes null, e.g. ["12",
     * "abc"] gives [12, null], and nulls are skipped wherever ids are used.
     */
    var taskIds: List<Int?>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment attaches the returned view itself.
        return inflater.inflate(R.layout.bottom_sheet_status, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        container = view.findViewById(R.id.bottom_sheet_container)

        arguments?.let {
            args = PriorityBottomSheetArgs.fromBundle(it)
            taskIds = args?.taskIds?.map { it.toIntOrNull() }
        }
        // A fresh view model is built each time the view is created, from the lazily created
        // preferences and repository.
        mainViewModel =
            MainViewModel(userPreferences, repository, TranslationManager.getTranslatedMap(requireActivity()))
        priorityTitle = view.findViewById(R.id.status_title)
        priorityRecyclerView = view.findViewById(R.id.status_list)

        val optionsAdapter = OptionsSelectableAdapter()

        // Option ids 0 to 3 are what the selection listener switches on. The task status ordinal
        // is used directly as the selected id, so the status order must match these positions.
        val preferences = arrayOf(
            OptionItem(0, getString(R.string.to_do), R.drawable.selector_workflow),
            OptionItem(1, getString(R.string.in_progress), R.drawable.selector_workflow),
            OptionItem(2, getString(R.string.done), R.drawable.selector_workflow),
            OptionItem(3, getString(R.string.none), R.drawable.selector_workflow_none),
        )
        optionsAdapter.submitList(preferences.toList())

        priorityRecyclerView.layoutManager = LinearLayoutManager(context)
        priorityRecyclerView.adapter = optionsAdapter

        lifecycleScope.launch {
            // An empty preference flow counts as false.
            val isYellow = userPreferences.isYellowMode.firstOrNull() ?: false
            val isGreen = userPreferences.isGreenMode.firstOrNull() ?: false
            optionsAdapter.isYellow = isYellow
            optionsAdapter.isGreen = isGreen
            // Only the first id decides the pre-selection. A null or empty list, or a first entry
            // that failed to parse such as [null, 5], ends the coroutine here and no option is
            // marked.
            val itemId = taskIds?.firstOrNull() ?: return@launch
            val task = mainViewModel.getTask(itemId).firstOrNull()
            task?.status?.ordinal?.let { currentPriority ->
                optionsAdapter.optionSelected = currentPriority
            } ?: run {
                // With no task found or no status set, option 3 (None) is marked.
                optionsAdapter.optionSelected = 3
            }

            // Selection and colour flags are changed outside submitList, so every row is rebound
            // to show them.
            optionsAdapter.notifyDataSetChanged()
        }
        optionsAdapter.optionSelectedListener = (object : OptionsSelectableAdapter.OptionSelectedListener {
            override fun onOptionSelected(option: OptionItem) {
                // The new status is applied to each parsed id in turn. Option ids outside 0 to 3
                // match no branch and change nothing.
                taskIds?.filterNotNull()?.forEach { taskId ->
                    when (option.id) {
                        0 -> mainViewModel.setStatusTodo(taskId)
                        1 -> mainViewModel.setTaskStatusInProgress(taskId)
                        2 -> mainViewModel.setTaskStatusDone(taskId)
                        3 -> mainViewModel.setStatusNone(taskId)
                    }
                }
                // Schedule a sync for every changed task that is shared with a collaborator
                lifecycleScope.launch {
                    taskIds?.forEach { id ->
                        if (null == id) return@forEach
                        // Holds at most one id, and only when the task has a non-empty
                        // collaborator id.
                        val ids = mutableListOf<Int>()
                        val task = mainViewModel.getTask(id).firstOrNull()
                        val colId = task?.collaboratorId
                        if (null != task && !colId.isNullOrEmpty()) { ids.add(task.id) }
                        ids.forEach { onlineId ->
                            val constraints = Constraints.Builder().build()
                            // The worker receives the id as a string plus a flag to run without
                            // UI.
                            val data = Data.Builder()
                                .putString("task_id", onlineId.toString())
                                .putBoolean("without_ui", true)
                                .build()
                            val work = OneTimeWorkRequest.Builder(UpdateTaskWorker::class.java)
                                .setConstraints(constraints)
                                .setInputData(data)
                                .build()
                            // Each shared task gets its own separately enqueued request.
                            WorkManager
                                .getInstance(requireActivity().applicationContext)
                                .beginWith(work)
                                .enqueue()
                        }
                    }
                    // Closes the sheet once every id has been checked, even when none needed
                    // syncing.
                    dismiss()
                }
            }
        })
    }
}
