/*
 * Shows a bottom sheet of five priority choices for one or more tasks passed in the navigation
 * arguments, and applies the picked priority to each of them. onViewCreated reads the task ids,
 * builds its own MainViewModel from the preference and task repositories, and fills an
 * OptionsSelectableAdapter. A coroutine then reads the colour-mode flags and preselects the first
 * task's current priority. Picking an option calls the matching priority setter for every task,
 * then enqueues an UpdateTaskWorker for each task that has a collaborator id, and finally closes
 * the sheet.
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

class PriorityBottomSheet: BottomSheetDialogFragment() {

    private lateinit var container: ConstraintLayout
    private lateinit var priorityTitle: TextView
    private lateinit var priorityRecyclerView: RecyclerView
    private var args: PriorityBottomSheetArgs? = null
    /**
     * Both lazies are first touched inside onViewCreated, when the fragment is attached, so
     * requireContext succeeds there.
     */
    private val userPreferences by lazy { UserPreferencesRepository(requireContext()) }
    private val repository by lazy { TaskRepository(DatabaseManager.provideTaskDao()) }
    lateinit var mainViewModel: MainViewModel

    /**
     * Holds the argument ids as Ints; any string that does not parse becomes null and is skipped
     * wherever the ids are applied.
     */
    var taskIds: List<Int?>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.bottom_sheet_priority, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        container = view.findViewById(R.id.bottom_sheet_container)

        arguments?.let { bundle ->
            args = PriorityBottomSheetArgs.fromBundle(bundle)
            // For example, ["5", "x"] becomes [5, null].
            taskIds = args?.taskIds?.map { it?.toIntOrNull() }
        }
        val translatedMap = TranslationManager.getTranslatedMap(requireActivity())
        // Created directly rather than through a provider, so each new view gets a fresh instance.
        mainViewModel = MainViewModel(userPreferences, repository, translatedMap)

        priorityTitle = view.findViewById(R.id.priority_title)
        priorityRecyclerView = view.findViewById(R.id.priority_list)

        val priorityAdapter = OptionsSelectableAdapter()

        // The listener maps ids 0 to 4 to critical, high, medium, low and none. The preselection
        // below uses the task priority's ordinal, so these ids have to stay in that same order.
        val options = listOf(
            OptionItem(0, getString(R.string.priority_critical), R.drawable.selector_priority_black),
            OptionItem(1, getString(R.string.priority_high), R.drawable.selector_priority_black),
            OptionItem(2, getString(R.string.priority_medium), R.drawable.selector_priority_black),
            OptionItem(3, getString(R.string.priority_low), R.drawable.selector_priority_black),
            OptionItem(4, getString(R.string.none), R.drawable.selector_priority_none)
        )

        priorityAdapter.submitList(options)
        priorityRecyclerView.layoutManager = LinearLayoutManager(context)
        priorityRecyclerView.adapter = priorityAdapter

        lifecycleScope.launch {
            // Load the current colour mode preferences
            val isYellow = userPreferences.isYellowMode.firstOrNull() ?: false
            val isGreen = userPreferences.isGreenMode.firstOrNull() ?: false

            priorityAdapter.isYellow = isYellow
            priorityAdapter.isGreen = isGreen

            // Only the first id drives preselection; if the list is empty or that first entry is
            // null, nothing is preselected.
            taskIds?.firstOrNull()?.let { index ->
                val task = mainViewModel.getTask(index).firstOrNull()
                // A missing task or a null priority falls back to 4, the "none" option.
                priorityAdapter.optionSelected = task?.priority?.ordinal ?: 4
                // The selection changed outside submitList, so the rows are redrawn here to show
                // it.
                priorityAdapter.notifyDataSetChanged()
            }
        }

        priorityAdapter.optionSelectedListener = (object : OptionsSelectableAdapter.OptionSelectedListener {
            override fun onOptionSelected(option: OptionItem) {
                // Each non-null id gets one setter call; an option id outside 0..4 matches no
                // branch and changes nothing.
                taskIds?.filterNotNull()?.forEach { index ->
                    when (option.id) {
                        0 -> mainViewModel.setTaskPriorityCritical(index) // Critical
                        1 -> mainViewModel.setTaskPriorityHigh(index)
                        2 -> mainViewModel.setTaskPriorityMedium(index)
                        3 -> mainViewModel.setTaskPriorityLow(index)
                        4 -> mainViewModel.setTaskPriorityNone(index)
                    }
                }

                // Rereads each task after the setters run. Doing this in one coroutine means the
                // sheet closes only after every worker has been enqueued.
                lifecycleScope.launch {
                    taskIds?.filterNotNull()?.forEach { id ->
                        val task = mainViewModel.getTask(id).firstOrNull()
                        val selectedIds = arrayListOf<Int>()
                        task?.let {
                            // A task with a null or empty collaboratorId is skipped, so the list
                            // holds at most this one id per pass.
                            if (it.collaboratorId.isNullOrEmpty()) {
                            } else {
                                selectedIds.add(task.id)
                            }
                        }
                        selectedIds.forEach {
                            // Each request has no constraints and receives task_id as a string
                            // plus without_ui set to true.
                            WorkManager.getInstance(requireActivity().applicationContext).beginWith(
                                OneTimeWorkRequest.Builder(
                                    UpdateTaskWorker::class.java
                                )
                                    .setConstraints(
                                        Constraints.Builder()
                                            .build()
                                    )
                                    .setInputData(
                                        Data.Builder()
                                            .putString("task_id", it.toString())
                                            .putBoolean("without_ui", true)
                                            .build()
                                    )
                                    .build()
                            ).enqueue()
                        }
                    }
                    // Also runs straight away when taskIds is null, closing the sheet without
                    // enqueuing anything.
                    dismiss()
                }
            }

        })
    }
}
