/*
 * Shows a bottom sheet of four sort modes and applies the one the user taps. On view creation it
 * builds its own MainViewModel from the preference and task repositories and fills an
 * OptionsSelectableAdapter. It then launches a lifecycle coroutine that reads the yellow and green
 * mode flags once before collecting sortingMode, so the highlighted row follows the current sort.
 * Tapping a row logs an analytics event, clears the view model's list cache, stores the option id
 * as the sorting type and dismisses the sheet.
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
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.meldevia.alldone.MainViewModel
import com.meldevia.alldone.R
import com.meldevia.alldone.db.DatabaseManager
import com.meldevia.alldone.model.OptionItem
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.preferences.UserPreferencesRepository
import com.meldevia.alldone.repository.TaskRepository
import com.meldevia.alldone.ui.task.adapter.OptionsSelectableAdapter
import com.meldevia.alldone.util.TranslationManager
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

class SortBottomSheet : BottomSheetDialogFragment() {

    private lateinit var container: ConstraintLayout
    private lateinit var sortRecyclerView: RecyclerView
    private lateinit var sortTitle: TextView

    /**
     * Lazy, so requireContext runs only on first use in onViewCreated, when the fragment is
     * attached.
     */
    private val userPreferences by lazy { UserPreferencesRepository(requireContext()) }
    private val repository by lazy { TaskRepository(DatabaseManager.provideTaskDao()) }
    private lateinit var mainViewModel: MainViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.bottom_sheet_sort, container, false)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val translatedMap = TranslationManager.getTranslatedMap(requireActivity())

        // Built directly rather than through a ViewModelProvider, so this instance belongs to this
        // sheet alone and is not shared with other fragments.
        mainViewModel =
            MainViewModel(userPreferences, repository, translatedMap)

        container = view.findViewById(R.id.bottom_sheet_container)
        sortTitle = view.findViewById(R.id.sort_title)
        sortRecyclerView = view.findViewById(R.id.sort_list)
        val optionsSelectableAdapter = OptionsSelectableAdapter()
        // Option ids are the sorting types: 0 groups, 1 date, 2 priority, 3 status
        val options = listOf(
            OptionItem(
                0,
                getString(R.string.groups),
                R.drawable.selector_group
            ),
            OptionItem(
                2,
                getString(R.string.priority),
                R.drawable.selector_priority_black
            ),
            OptionItem(
                1,
                getString(R.string.date),
                R.drawable.selector_date
            ),
            OptionItem(
                3,
                getString(R.string.status),
                R.drawable.selector_workflow
            )
        )
        // Rows show in list order, groups, priority, date, status, so for the middle two the
        // position differs from the id; selection and sorting go by id.
        optionsSelectableAdapter.submitList(options)

        sortRecyclerView.layoutManager = LinearLayoutManager(context)
        sortRecyclerView.adapter = optionsSelectableAdapter

        lifecycleScope.launch {
            // firstOrNull takes one value from each flow, so a colour change made while the sheet
            // is open is not picked up, and an empty flow counts as false.
            val isYellow = userPreferences.isYellowMode.firstOrNull() ?: false
            val isGreen = userPreferences.isGreenMode.firstOrNull() ?: false
            optionsSelectableAdapter.isYellow = isYellow
            optionsSelectableAdapter.isGreen = isGreen
            // collect suspends for as long as the coroutine lives, so anything placed after it in
            // this block would not run; the colour flags must be set before it.
            mainViewModel.sortingMode.collect {
                optionsSelectableAdapter.optionSelected = it
                // Every row is redrawn, because a change of the selected id can alter the look of
                // both the previous and the new row.
                optionsSelectableAdapter.notifyDataSetChanged()
            }
        }

        optionsSelectableAdapter.optionSelectedListener = (object :
            OptionsSelectableAdapter.OptionSelectedListener {
            override fun onOptionSelected(option: OptionItem) {
                when (option.id) {
                    0 -> PlannduAnalytics.log("Sort", "personal_sort")
                    1 -> PlannduAnalytics.log("Sort", "status_sort")
                    2 -> PlannduAnalytics.log("Sort", "priority_sort")
                    else -> PlannduAnalytics.log("Sort", "status_sort")
                }
                // The cache is cleared, then the type is set, then the sheet is dismissed; the
                // sheet closes only after both calls have returned.
                mainViewModel.clearListCache()
                mainViewModel.updateSortingType(option.id)
                dismiss()
            }
        })
    }

}
