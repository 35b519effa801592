package com.meldevia.alldone.ui.task

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.meldevia.alldone.ui.task.adapter.CheckboxAdapter
import com.meldevia.alldone.ui.task.adapter.CheckboxType
import com.meldevia.alldone.ui.task.adapter.StringNode
import com.meldevia.alldone.ui.task.views.SelectionEditText

class AddTaskFragment : BottomSheetDialogFragment() {

    /**
     * The adapter's listOfStrings and data are parallel lists, so every insert or remove below is
     * applied to both at the same index.
     */
    lateinit var checkBoxAdapter: CheckboxAdapter
    lateinit var descriptionEditText : SelectionEditText

    var shouldUpdate = false

    private lateinit var checkRecyclerView : RecyclerView


    private fun addCheckBoxItem(newNode: StringNode) {
        var currentPosition = checkBoxAdapter.currentFocusPosition
        var currentSize = checkBoxAdapter.data.size


        // With no focused row, the new checkbox goes before the last row so that row stays at the
        // end. With 3 rows it is inserted at 2, the old last row moves to 3, and focus lands on 2.
        if (currentPosition == null) {
            currentPosition = currentSize - 1
            checkBoxAdapter.listOfStrings.add(currentPosition, Pair(null, newNode))
            checkBoxAdapter.data.add(currentPosition, CheckboxType(View.generateViewId(), newNode,""))
            checkBoxAdapter.notifyItemInserted(currentPosition)
            checkBoxAdapter.currentFocusPosition = currentSize - 1
            checkBoxAdapter.notifyItemChanged(checkBoxAdapter.currentFocusPosition!!)
        }

        else {
            checkBoxAdapter.listOfStrings.add(currentPosition + 1, Pair(null, newNode))
            checkBoxAdapter.data.add(currentPosition + 1, CheckboxType(View.generateViewId(), newNode,""))

            checkBoxAdapter.notifyItemInserted(currentPosition + 1)

            // A new checkbox added as the last row gets an empty text row appended after it
            if (checkBoxAdapter.getItemViewType(checkBoxAdapter.data.size - 1) == 0) {
            } else if (currentPosition + 1 == checkBoxAdapter.data.size - 1) {
                checkBoxAdapter.listOfStrings.add(currentPosition + 1 + 1, Pair("", null))
                checkBoxAdapter.data.add(currentPosition + 1 + 1, CheckboxType(View.generateViewId(),null,""))
                checkBoxAdapter.notifyItemInserted(currentPosition + 1 + 1)
            }




            // The focus change is posted so it runs after the queued insert notifications have
            // been handled.
            checkRecyclerView.post {
                checkBoxAdapter.currentFocusPosition = currentPosition + 1
                checkBoxAdapter.notifyItemChanged(checkBoxAdapter.currentFocusPosition!!)

            }
        }
    }

    private fun deleteCheckBox(it: Int, fast: Boolean) {
        shouldUpdate = true
        prepopulateItemsSync()

        val str = checkBoxAdapter.listOfStrings[it].first
        var node: StringNode? = null
        var boxComparison: StringNode? = null
        // In fast mode the row's node is swapped for a blank one that keeps its id. It is never
        // null and always empty, so fast mode always takes the blank-checkbox branch and removes
        // the row.
        if (fast) {
            boxComparison = checkBoxAdapter.listOfStrings[it].second
            node = StringNode(boxComparison?.id ?: View.generateViewId(), "")
        } else {
            node = checkBoxAdapter.listOfStrings[it].second
        }


        if (str != null && str.isEmpty() && node == null) { // when user backspaces on an empty cb

            // The last row is never removed here; only the focus moves up.
            if (it != checkBoxAdapter.data.lastIndex) {
                checkBoxAdapter.listOfStrings.removeAt(it)
                checkBoxAdapter.data.removeAt(it)
                checkBoxAdapter.notifyItemRemoved(it)
            }

            checkBoxAdapter.currentFocusPosition = it - 1
            checkBoxAdapter.notifyItemChanged(checkBoxAdapter.currentFocusPosition!!)
            checkBoxAdapter.updateCountersForNumberTicks()
            checkBoxAdapter.notifyNumbersChangedOnly()
            return



        } else if (str != null && str.isNotEmpty() && node == null && str.startsWith("\n")) {

            // Only the first leading newline is stripped, and the row keeps its id.
            checkBoxAdapter.listOfStrings[it] = Pair(str.replaceFirst("\n", ""), node)
            checkBoxAdapter.data[it] =
            CheckboxType(checkBoxAdapter.data[it].id, node, str.replaceFirst("\n", ""))
            checkBoxAdapter.notifyItemChanged(it)



        } else if (node != null && node.str.isEmpty()) { // blank checkbox is removed and its neighbours merged

            val X = node.str

            checkBoxAdapter.listOfStrings.removeAt(it)
            checkBoxAdapter.data.removeAt(it)
            checkBoxAdapter.notifyItemRemoved(it)



            // After the removal, index it points at the row that followed the deleted one.
            when {
                X.isEmpty() && it > 0 && it - 1 < checkBoxAdapter.data.size -> {
                    mergeAfterDeleted(it)
                }
                X.isEmpty() && it == 0 && checkBoxAdapter.data.size > 0 && checkBoxAdapter.data[it].stringNode == null -> {
                    mergeWhenFirstItem(it)
                }
            }

            // At index 0 the focus keeps its previous position.
            if (it > 0) {
                checkBoxAdapter.currentFocusPosition = it - 1
            }
            checkBoxAdapter.notifyItemChanged(checkBoxAdapter.currentFocusPosition!!)
            checkBoxAdapter.updateCountersForNumberTicks()
            checkBoxAdapter.notifyNumbersChangedOnly()



        }
        // With no rows left, focus is cleared and an empty description is shown and focused with
        // the cursor at its end.
        if (checkBoxAdapter.data.isEmpty()) {
            checkBoxAdapter.currentFocusPosition = null
            if(descriptionEditText.text?.isEmpty() == true) {
                descriptionEditText.visibility = View.VISIBLE
                descriptionEditText.requestFocus()
                descriptionEditText.setSelection(descriptionEditText.length())
            }
        }
    }

}
