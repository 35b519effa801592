package com.meldevia.alldone.ui.task

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.meldevia.alldone.extensions.getPx
import com.meldevia.alldone.model.ReminderOptionItem
import com.meldevia.alldone.ui.task.adapter.CheckboxAdapter
import com.meldevia.alldone.ui.task.adapter.CheckboxType
import com.meldevia.alldone.ui.task.adapter.SimpleOptionsAdapter
import com.meldevia.alldone.ui.task.adapter.StringNode
import com.meldevia.alldone.ui.task.views.SelectionEditText
import java.util.HashMap

class AddTaskFragment() : BottomSheetDialogFragment() {

    private lateinit var taskTitleEditText: AppCompatEditText
    private lateinit var descriptionEditText: SelectionEditText

    /**
     * Set whenever a list item is added.
     */
    private var shouldUpdate = false

    private lateinit var checkRecyclerView: RecyclerView
    private lateinit var checkBoxAdapter: CheckboxAdapter

    private lateinit var scrollView: NestedScrollView

    private lateinit var remindersAdapter: SimpleOptionsAdapter
    private var remindersAdapterMap = HashMap<Int, ReminderOptionItem>()

    private fun onReminderSelected() = object : SimpleOptionsAdapter.OptionSelectedListener {

            override fun onOptionSelected(position: Int, option: ReminderOptionItem) {
                // Reminders need the notification permission on Android 13 and later
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Without the permission the tap only launches the request and returns, so the
                    // chosen option is not applied; it has to be picked again after granting.
                    if (ContextCompat.checkSelfPermission(
                            requireActivity(),
                            android.Manifest.permission.POST_NOTIFICATIONS
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        launchNotificationsPermission()
                        return
                    }
                }
                // Option ids 0, 1 and 2 open their pickers; any other id does nothing.
                when (option.id) {
                    0 -> showDatePicker()
                    1 -> showRepeatPicker()
                    2 -> showDurationPicker()
                }
            }

            override fun onOptionCancel(position: Int, option: ReminderOptionItem) {
                cancelOptions(option.id)

                // The list is rebuilt from the map's values after cancelOptions has run, so the
                // adapter shows whatever the map now holds.
                remindersAdapter.submitList(remindersAdapterMap.toList().map { it.second })
                updateTaskLocally()
            }

        }

    private fun addTextToDescription(str: String) {
        // An empty string leaves the text unchanged and only raises the keyboard on the
        // description.
        if (str.isNotEmpty()) {
            // A null text counts as empty, so no leading newline is added.
            if (descriptionEditText.text?.isNotEmpty() == true)
                descriptionEditText.setText(descriptionEditText.text.toString() + "\n" + str)
            else
                descriptionEditText.setText(str)

            // Keeps the caret at the end of the appended text.
            descriptionEditText.setSelection(descriptionEditText.length())
        } else {
            (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(
                descriptionEditText, InputMethodManager.SHOW_IMPLICIT
            )
        }
    }

    private fun clearListFocus() {
        checkRecyclerView.post {
            checkBoxAdapter.currentFocusPosition?.let {
                checkBoxAdapter.notifyItemChanged(it)
            }
        }
        checkBoxAdapter.currentFocusPosition = null
    }

    private fun addCheckBoxKeyboard() {
        shouldUpdate = true

        // With nothing focused, the type of the first item decides.
        val nodeTypeOnPosition =
            checkBoxAdapter.getItemViewType(checkBoxAdapter.currentFocusPosition ?: 0)

        // The new item takes the type of the focused one
        val newNode = when (nodeTypeOnPosition) {
            // Type 3 makes a bullet item and type 2 a numbered one; any other type makes a plain
            // item.
            3 -> {
                StringNode(View.generateViewId(), "", isBullet = true,)
            }

            2 -> {
                StringNode(View.generateViewId(), "", isNumber = true,)
            }

            else -> {
                StringNode(
                    View.generateViewId(), "",
                )
            }
        }

        prepopulateItemsSync()

        // While the description has focus the item goes to the top; otherwise it is appended and
        // the scroll view moved down.
        if (descriptionEditText.hasFocus()) {
            addCheckBoxInFirstPlace(newNode)
        } else {
            addCheckBoxItem(newNode)
            scrollView.scrollBy(0, 56.getPx())
        }

        // Inserting a numbered item shifts the numbers after it, so the counters are recomputed
        // only after the insert.
        if (newNode.isNumber) {
            checkBoxAdapter.updateCountersForNumberTicks()
            checkBoxAdapter.notifyNumbersChangedOnly()
        }
    }

    private fun addCheckBoxAndEditText(newTaskIsBullet: Boolean = false, newTaskIsNumber: Boolean = false) {
        shouldUpdate = true
        // An empty description is hidden once the list starts.
        if (descriptionEditText.text?.length == 0) {
            descriptionEditText.visibility = View.GONE
        }

        prepopulateItemsSync()

        val newNode = when {
            newTaskIsBullet -> {
                StringNode(View.generateViewId(), "", isBullet = true,)
            }
            newTaskIsNumber -> {
                StringNode(View.generateViewId(), "", isNumber = true,)
            }
            else -> {
                StringNode(
                    View.generateViewId(), "",
                )
            }
        }

        if ((descriptionEditText.hasFocus() && checkBoxAdapter.data.isEmpty()) || (taskTitleEditText.hasFocus() && checkBoxAdapter.data.isEmpty()) ) {
            // listOfStrings and data are kept in step: each gets the new item at 0 and an empty
            // entry with a null node at 1, so their indexes match.
            checkBoxAdapter.listOfStrings.add(0, Pair(null, newNode))
            checkBoxAdapter.listOfStrings.add(1, Pair("", null))
            checkBoxAdapter.data.add(
                0, CheckboxType(
                    View.generateViewId(),
                    newNode,
                    ""
                )
            )
            checkBoxAdapter.data.add(
                1, CheckboxType(
                    View.generateViewId(),
                    null,
                    ""
                )
            )
            checkBoxAdapter.notifyItemRangeInserted(0, 1)
            // Focus moves to the new first row, which is rebound so it shows.
            checkBoxAdapter.currentFocusPosition = 0
            checkBoxAdapter.notifyItemChanged(0)
        } else if ((descriptionEditText.hasFocus() && checkBoxAdapter.data.isNotEmpty()) || (taskTitleEditText.hasFocus() && checkBoxAdapter.data.isNotEmpty())) {
            addCheckBoxInFirstPlace(newNode)
        } else {
            // With no focus and an empty list, the same two entries are appended, landing at 0 and
            // 1.
            if (checkBoxAdapter.data.isEmpty()) {
                checkBoxAdapter.listOfStrings.add(Pair(null, newNode))
                checkBoxAdapter.listOfStrings.add(Pair("", null))
                checkBoxAdapter.data.add(
                    CheckboxType(
                        View.generateViewId(),
                        newNode,
                        ""
                    )
                )
                checkBoxAdapter.data.add(
                    CheckboxType(
                        View.generateViewId(),
                        null,
                        ""
                    )
                )
                checkBoxAdapter.notifyItemRangeInserted(0, 1)
                checkBoxAdapter.currentFocusPosition = 0
                checkBoxAdapter.notifyItemChanged(0)
            } else {
                addCheckBoxItem(newNode)
                scrollView.scrollBy(0, 54.getPx())
            }
        }

        if (newTaskIsNumber) {
            checkBoxAdapter.updateCountersForNumberTicks()
            checkBoxAdapter.notifyNumbersChangedOnly()
        }
    }

    private fun addCheckBoxInFirstPlace(newNode: StringNode) {
        // The insert is mirrored in both lists at index 0 so their indexes stay aligned.
        checkBoxAdapter.listOfStrings.add(0, Pair(null, newNode))
        checkBoxAdapter.data.add(0, CheckboxType(View.generateViewId(), newNode, ""))
        checkBoxAdapter.notifyItemInserted(0)
        checkBoxAdapter.currentFocusPosition = 0
        checkBoxAdapter.notifyItemChanged(0)
    }
}
