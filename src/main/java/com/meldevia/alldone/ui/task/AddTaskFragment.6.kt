package com.meldevia.alldone.ui.task

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.meldevia.alldone.model.BgColor
import com.meldevia.alldone.model.ReminderOptionItem
import com.meldevia.alldone.ui.task.adapter.CheckboxAdapter
import com.meldevia.alldone.ui.task.adapter.CheckboxType
import com.meldevia.alldone.ui.task.views.SelectionEditText
import com.meldevia.alldone.util.ColorsHelper
import java.util.Date

class AddTaskFragment : BottomSheetDialogFragment() {

    internal lateinit var taskTitleEditText: AppCompatEditText
    internal lateinit var descriptionEditText: SelectionEditText
    private lateinit var container: CoordinatorLayout
    private lateinit var toolbar: MaterialToolbar
    private lateinit var tooltipFrame: FrameLayout
    internal lateinit var separationLine: View
    private var remindersAdapterMap = HashMap<Int, ReminderOptionItem>()

    internal var shouldUpdate = false
    internal var selectedRepeat: String? = null
    internal var selectedDuration: Pair<Int, Int>? = null
    internal var selectedStartDate: Date? = null

    internal lateinit var checkBoxAdapter: CheckboxAdapter

    /**
     * Helper method to merge a selected content with the top level description.
     *
     * @param  index    position selected
     *
     */
    private fun mergeWhenFirstItem(index: Int) {
        descriptionEditText.visibility = View.VISIBLE
        // Read the text before removing the item, since data and listOfStrings must shrink
        // together at the same index.
        val str = checkBoxAdapter.data[index].extraEditText
        checkBoxAdapter.data.removeAt(index)
        checkBoxAdapter.listOfStrings.removeAt(index)
        checkBoxAdapter.notifyItemRemoved(index)

        descriptionEditText.requestFocus()

        addTextToDescription(str)
    }

    /**
     * Helper method to merge two list items into one when an item is deleted.
     *
     * @param  index    position selected
     *
     */
    private fun mergeAfterDeleted(index: Int) {
        // The caller must pass an index of at least 1, because index 0 would make prevIndex -1 and
        // throw.
        val prevIndex = index - 1
        val newPrevItem = checkBoxAdapter.data[prevIndex]
        val newCurrItem = checkBoxAdapter.data[index]
        // Merges only when both items are plain text without a stringNode; otherwise both lists
        // stay unchanged.
        if(newPrevItem.stringNode == null && newCurrItem.stringNode == null){
            val origMergeStr = newPrevItem.extraEditText
            val currMergeStr = newCurrItem.extraEditText
            // Adds no newline when the current text is empty, so "a" and "" give "a", while "a"
            // and "b" give "a\nb".
            val separator = if(currMergeStr.isEmpty()) "" else "\n"

            checkBoxAdapter.data.set(prevIndex, CheckboxType(newPrevItem.id, null, origMergeStr + separator + currMergeStr))
            checkBoxAdapter.listOfStrings.set(prevIndex, Pair(currMergeStr, null))
            checkBoxAdapter.data.removeAt(index)
            checkBoxAdapter.listOfStrings.removeAt(index)

            // prevIndex sits before index, so its position is unchanged by the removal and can be
            // refreshed afterwards.
            checkBoxAdapter.notifyItemRemoved(index)
            checkBoxAdapter.notifyItemChanged(prevIndex)
        }
    }

    /**
     * Helper method to get the current selected option and clear it.
     *
     * @param option  option to delete.
     */
    private fun cancelOptions(option: Int) {
        shouldUpdate = true
        // Options map to reminder keys 0, 1 and 2. Clearing option 0 also clears the repeat and
        // key 1.
        when(option) {
            0 -> {
                selectedStartDate = null
                selectedRepeat = null
                remindersAdapterMap.remove(0)
                remindersAdapterMap.remove(1)
                addReminderIfHasAll()
            }
            1 -> {
                selectedRepeat = null
                remindersAdapterMap.remove(1)
                addReminderIfHasAll()
            }
            else -> {
                selectedDuration = null
                remindersAdapterMap.remove(2)
            }
        }
    }

    /**
     * Helper method to prepopulate a note if has any checkable item synchronously.
     */
    private fun prepopulateItemsSync() {
        // Runs only when data already holds items, so an empty adapter stays empty whatever
        // listOfStrings holds.
        if(checkBoxAdapter.data.size > 0) {
            checkBoxAdapter.listOfStrings.forEachIndexed { i, it ->
                if(checkBoxAdapter.data.size > i) {
                    // Each item gets a fresh view id. Extra strings are appended, and surplus data
                    // entries beyond listOfStrings are kept.
                    checkBoxAdapter.data.set(i, CheckboxType(View.generateViewId(), it.second, it.first ?: ""))
                } else {
                    checkBoxAdapter.data.add(CheckboxType(View.generateViewId(), it.second, it.first ?: ""))
                }
            }
        }
    }

    /**
     * Method to check if the user set a task title, a description or a checklist item.
     * @return true if there's a valid title, description or checklist item. Otherwise false.
     */
    private fun validateTaskName(): Boolean {
        // A title made only of whitespace still counts as present, since emptiness is checked
        // rather than blankness.
        return taskTitleEditText.text?.toString().isNullOrEmpty().not()  ||
                descriptionEditText.text?.toString().isNullOrEmpty().not() || checkBoxAdapter.data.isNotEmpty()
    }

    /**
     * Helper method to get and set the background color based on the selected.
     * @param bgColor Selected color. If null, nothing changes.
     */
    internal fun updateBgColor(bgColor: BgColor?) {
        bgColor?.let { color ->
            val colorId = color.resId
            container.setBackgroundColor(ContextCompat.getColor(requireContext(), colorId))

            val strokeColor = ColorsHelper.getStrokeColors(requireContext(), colorId)
            val bottomBarColor = ColorsHelper.getBottomBarColors(requireContext(), colorId)
            // The toolbar uses the same color as the container background.
            val toolbarColor = ContextCompat.getColor(requireContext(), colorId)

            tooltipFrame.setBackgroundColor(bottomBarColor)
            separationLine.setBackgroundColor(strokeColor)

            toolbar.setBackgroundColor(toolbarColor)
        }
    }
}
