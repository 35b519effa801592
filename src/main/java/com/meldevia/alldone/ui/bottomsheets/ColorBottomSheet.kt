/*
 * Shows a grid of every BgColor and applies the tapped one to the tasks whose string ids arrive as
 * fragment arguments. onViewCreated parses the ids into taskIds, which two coroutines share. One
 * coroutine highlights the first task's current color. The other runs on a tap: it saves each task
 * with the new color and a fresh lastUpdated, then dismisses the sheet. Tasks that have a
 * collaborator id also get an UpdateTaskWorker job enqueued.
 */
package com.meldevia.alldone.ui.bottomsheets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.service.UpdateTaskWorker
import com.meldevia.alldone.ui.task.adapter.ColorsAdapter
import com.meldevia.alldone.util.TranslationManager
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import java.util.Date

class ColorBottomSheet : BottomSheetDialogFragment() {

    /**
     * Created in onViewCreated from the lazy preferences and repository, so it must not be read
     * before that point.
     */
    lateinit var mainViewModel: MainViewModel
    private lateinit var colorTitle: TextView
    private lateinit var colorRecyclerView: RecyclerView

    private var args: ReminderBottomSheetArgs? = null
    /**
     * Holds the parsed ids; an entry is null when its string is not a valid Int, and filterNotNull
     * drops those entries before use.
     */
    var taskIds: List<Int?>? = null

    var selectedBackground: BgColor? = null

    /**
     * Lazy because requireContext needs an attached fragment; onViewCreated is the first place
     * these are touched.
     */
    private val userPreferences by lazy { UserPreferencesRepository(requireContext()) }
    private val repository by lazy { TaskRepository(DatabaseManager.provideTaskDao()) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.bottom_sheet_color_selection,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments taskIds stays null, so no color is highlighted and a tap only
        // dismisses the sheet.
        arguments?.let {
            args = ReminderBottomSheetArgs.fromBundle(it)
            // For example ["12", "x"] becomes [12, null].
            taskIds = args?.taskIds?.map { id -> id.toIntOrNull() }
        }

        mainViewModel = MainViewModel(userPreferences, repository, TranslationManager.getTranslatedMap(requireActivity()))
        colorTitle = view.findViewById(R.id.color_title)
        colorRecyclerView = view.findViewById(R.id.color_list)
        // Enum order keeps each color's ordinal equal to its adapter position, which the highlight
        // step relies on.
        val colorsList = BgColor.values().toList()

        // Creating the adapter and setting it to the RecyclerView
        val adapter = ColorsAdapter(colorsList)

        val layoutManager = GridLayoutManager(requireContext(), 6, RecyclerView.VERTICAL, false)

        layoutManager.let {
            colorRecyclerView.layoutManager = it
        }
        colorRecyclerView.adapter = adapter


        adapter.listener = ColorsAdapter.Listener { position: BgColor ->
            selectedBackground = position
            lifecycleScope.launch {
                // A null id list closes the sheet without saving; an empty list skips the loop and
                // still dismisses at the end.
                val ids = taskIds?.filterNotNull() ?: run {
                    dismiss()
                    return@launch
                }

                // Each task is read from the flow's first emission; an id with no emission is
                // skipped.
                ids.forEach { id ->
                    val task = mainViewModel.getTask(id).firstOrNull()
                    val collaboratorTasks = mutableListOf<Int>()

                    task?.let {
                        val updatedTask = it.copy(
                            lastUpdated = Date(),
                            bgColor = selectedBackground
                        )
                        mainViewModel.updateTask(updatedTask)

                        // Only tasks with a non-empty collaboratorId get queued; the list is
                        // rebuilt for each id, so it holds at most that one task.
                        if (it.collaboratorId.isNullOrEmpty().not()) {
                            collaboratorTasks.add(it.id)
                        }
                    }



                    collaboratorTasks.forEach { id ->
                        val myConstraints =
                            Constraints.Builder().build()

                        // Empty constraints add no conditions to the job; the worker receives the
                        // id as a string plus without_ui set to true.
                        val newRequest = OneTimeWorkRequest.Builder(
                            UpdateTaskWorker::class.java
                        ).setConstraints(myConstraints)
                            .setInputData(
                                Data.Builder()
                                    .putString("task_id", id.toString())
                                    .putBoolean("without_ui", true)
                                    .build()
                            )
                            .build()
                        WorkManager.getInstance(requireContext()).beginWith(newRequest).enqueue()
                    }
                }

                // Runs only after every update and enqueue has been issued, since tearing the
                // sheet down earlier could cancel this lifecycleScope coroutine.
                dismiss()
            }
        }

        lifecycleScope.launch {
            // Only the first id decides the highlight, even when several tasks are passed.
            val ids = taskIds?.filterNotNull()?.takeIf { it.isNotEmpty() } ?: return@launch
            val task = mainViewModel.getTask(ids.first()).firstOrNull()
            selectedBackground = task?.bgColor
            // A missing task or color falls back to position 0; a task whose color has ordinal 3
            // highlights the fourth cell.
            val position = task?.bgColor?.ordinal ?: 0
            adapter.tagSelectedPosition = position
            adapter.notifyDataSetChanged()
        }
    }
}
