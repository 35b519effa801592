/*
 * Shows an editable list whose rows are checkbox, numbered, bulleted or free-text items, and picks
 * each row's kind from its stringNode flags. As the user types, each view holder writes its
 * current text into listOfStrings through updateCheckBoxStr or updateExtraString, while data holds
 * the bound rows. prepopulateItemsSync later copies listOfStrings back into data. Structural edits
 * (Next action, backspace, the delete button, and typed "1. " or "* " prefixes) are not applied
 * here; they are reported through the callback properties for the host to act on.
 * currentFocusPosition is shared by all holders, so a rebind restores focus and delete-button
 * visibility on the row that last had focus.
 */
package com.meldevia.alldone.ui.task.adapter

import android.text.InputType
import android.text.SpannableString
import android.text.TextWatcher
import android.util.SparseIntArray
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.doOnTextChanged
import androidx.recyclerview.widget.RecyclerView
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.extensions.setColor
import com.meldevia.alldone.extensions.setStrike
import com.meldevia.alldone.extensions.setTextColorRes
import com.meldevia.alldone.model.PlannduAnalytics
import com.meldevia.alldone.ui.task.views.SelectionEditText

class CheckboxAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list for the rows. The data getter returns this same list by reference.
     */
    private val dataList: MutableList<CheckboxType> = mutableListOf()
    internal var pushToDescription: ((text: String) -> Unit)? = null
    internal var enterCallback: ((position: Int) -> Unit)? = null
    internal var tickClicked: (() -> Unit)? = null
    /**
     * Adapter position of the row that last gained focus, or null when none has. Every bind
     * compares its own position against this to decide whether to request focus and show the
     * delete button.
     */
    var currentFocusPosition: Int? = null
    /**
     * The first argument is the row position. The second is true when the delete button was
     * clicked and false when a backspace key-up was detected.
     */
    internal var deleteCallback: ((focusedItemPosition: Int, newFocusLastItem: Boolean) -> Unit)? =
        null
    /**
     * Invoked with true when a free-text line starts with "1. " and with false when it starts with
     * "* ".
     */
    internal var addNumberOrBullet: ((isNum: Boolean) -> Unit)? = null

    var data: MutableList<CheckboxType>
        get() = dataList
        set(value) {
            // The setter copies into the existing list instead of replacing it, so references
            // obtained from the getter stay valid. The whole list is then refreshed.
            dataList.clear()
            dataList.addAll(value)
            notifyDataSetChanged()
        }

    /**
     * Kept parallel to data by index. For free-text rows, first holds the text and second is null.
     * For node rows, first is null and second is a copy of the node. It grows lazily as rows bind,
     * so it can be shorter than data.
     */
    var listOfStrings: ArrayList<Pair<String?, StringNode?>> = arrayListOf()
    /**
     * Maps a row position to its 1-based number within a run of consecutive numbered rows.
     */
    var numbersPositions: SparseIntArray = SparseIntArray()

    /**
     * Bullet is tested before number, so a node with both flags renders as a bullet. A null node
     * means a free-text row, and a node with neither flag is a plain checkbox row.
     */
    override fun getItemViewType(position: Int): Int {
        if (data[position].stringNode != null && data[position].stringNode?.isBullet == true) {
            return TYPE_BULLET
        }
        if (data[position].stringNode != null && data[position].stringNode?.isNumber == true) {
            return TYPE_NUMBER
        }
        return if (data[position].stringNode == null) TYPE_EDIT_TEXT else TYPE_CHECKBOX
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_CHECKBOX -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_checkable_text, parent, false)
                CheckboxViewHolder(view)
            }

            TYPE_NUMBER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_checkable_numbers, parent, false)
                NumberViewHolder(view)
            }

            TYPE_BULLET -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_checkable_bullets, parent, false)
                BulletViewHolder(view)
            }

            TYPE_EDIT_TEXT -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_checkable_extra, parent, false)
                EditTextExtraViewHolder(view)
            }

            else -> throw NullPointerException("View holder for type $viewType not found")
        }
    }


    /**
     * The !! calls rely on getItemViewType choosing a node-based type only when stringNode is
     * non-null.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = this.data[position]
        if (holder is CheckboxViewHolder) {
            holder.bind(data.stringNode!!)
        } else if (holder is EditTextExtraViewHolder) {
            holder.bind(data.extraEditText)
        } else if (holder is NumberViewHolder) {
            holder.bind(data.stringNode!!)
        } else if (holder is BulletViewHolder) {
            holder.bind(data.stringNode!!)
        }
    }

    /**
     * Replaces the slot if it exists; otherwise pads and then inserts. For example, with
     * listOfStrings at size 2, data at size 5 and position 4, padStringsTo(4) appends rows 2 and 3
     * from data, and the add then lands at index 4.
     */
    internal fun updateExtraString(viewHolder: EditTextExtraViewHolder, text: String) {
        if (listOfStrings.size > viewHolder.bindingAdapterPosition) {
            listOfStrings[viewHolder.bindingAdapterPosition] = Pair(text, null)
        } else {
            padStringsTo(viewHolder.bindingAdapterPosition)
            listOfStrings.add(viewHolder.bindingAdapterPosition, Pair(text, null))
        }
    }

    /**
     * Fills listOfStrings up to index with the rows currently held in data, so an indexed add
     * never leaves a gap.
     */
    private fun padStringsTo(index: Int) {
        while (listOfStrings.size < index && listOfStrings.size < dataList.size) {
            // Padding entries mirror the row's current data: the text for free-text rows, the node
            // otherwise.
            val item = dataList[listOfStrings.size]
            listOfStrings.add(
                Pair(if (item.stringNode == null) item.extraEditText else null, item.stringNode)
            )
        }
    }

    /**
     * Stores a fresh StringNode rather than the bound node. Its text is read from the EditText,
     * and its flags are the ones the caller passes, so the stored entry reflects which holder type
     * bound the row.
     */
    internal fun updateCheckBoxStr(
        node: StringNode,
        isNum: Boolean,
        isBul: Boolean,
        bindingAdapterPosition: Int,
        checkEditText: SelectionEditText
    ) {

        if (listOfStrings.size > bindingAdapterPosition) {
            listOfStrings[bindingAdapterPosition] = Pair(
                null,
                StringNode(node.id, checkEditText.text?.toString().orEmpty()).apply {
                    checked = node.checked; isBullet = isBul; isNumber = isNum
                })


        } else {
            val stringNode = StringNode(
                id = node.id,
                str = checkEditText.text?.toString().orEmpty()
            ).apply {
                checked = node.checked
                isBullet = isBul
                isNumber = isNum
            }
            padStringsTo(bindingAdapterPosition)
            listOfStrings.add(bindingAdapterPosition, Pair(null, stringNode))
        }
    }

    /**
     * Counts up through each run of numbered rows and resets to 0 at any other row, so every run
     * starts at 1. For example, rows [number, number, checkbox, number] get 1, 2 and then 1. Only
     * numbered positions are written; other keys keep whatever value they had before.
     */
    fun updateCountersForNumberTicks() {
        var counter = 0
        data.forEachIndexed { index, s ->
            if (s.stringNode?.isNumber == true) {
                counter += 1
                numbersPositions.put(index, counter)
            } else {
                counter = 0
            }
        }
    }

    /**
     * NumberViewHolder.bind recomputes the counters, so rebinding only the numbered rows is enough
     * to refresh their labels.
     */
    fun notifyNumbersChangedOnly() {
        data.forEachIndexed { index, s ->
            if (s.stringNode?.isNumber == true) {
                notifyItemChanged(index)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.count()
    }

    /**
     * Removes the last row from both data and listOfStrings.
     */
    fun deleteLastItem() {
        // Expects at least one row, because lastIndex of an empty list is -1.
        val last = dataList.lastIndex
        dataList.removeAt(last)
        // Guarded because listOfStrings may not have reached the last row yet.
        if (listOfStrings.size > last) listOfStrings.removeAt(last)
        notifyItemRemoved(last)
    }

    /**
     * Rebuilds each data row from the matching listOfStrings entry with a newly generated view id,
     * so data picks up the text typed so far. A null free text becomes an empty string. No notify
     * call is made, so visible rows are not rebound.
     */
    internal fun prepopulateItemsSync() {
        if (data.size > 0) {
            listOfStrings.forEachIndexed { index, pair ->
                if (data.size > index) {
                    dataList[index] =
                        CheckboxType(View.generateViewId(), pair.second, pair.first.orEmpty())
                }
            }
        }
    }

    /**
     * Checkbox row: ticking it strikes the text and greys it, and focus and delete-button state
     * follow currentFocusPosition.
     */
    inner class CheckboxViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val checkBox: CheckBox = view.findViewById(R.id.check_text)
        internal val checkEditText: SelectionEditText = view.findViewById(R.id.check_edit_text)
        private var watcher: TextWatcher? = null
        internal val deleteButton: ImageView = view.findViewById(R.id.check_delete)

        fun bind(node: StringNode) {

            // Listeners are detached before isChecked and setText run, so state applied during
            // bind does not fire handlers left from a previous node bound to this recycled view.
            checkBox.setOnCheckedChangeListener(null)
            checkEditText.removeTextChangedListener(watcher)

            checkBox.isChecked = node.checked

            checkEditText.setText(node.str)
            // Restyles the freshly set text to match the checked state.
            manageSpannable(checkEditText, checkBox)

            // Registers the row in listOfStrings as soon as it is bound, with both flags false.
            updateCheckBoxStr(node, false, false, bindingAdapterPosition, checkEditText)

            checkEditText.setTextColorRes(R.color.font_color)
            setMultiLineCapSentencesAndDoneAction(checkEditText)
            checkEditText.onFocusChangeListener = null

            // doOnTextChanged returns the TextWatcher it adds. Keeping it lets the next bind
            // remove it.
            watcher = checkEditText.doOnTextChanged { text, _, _, _ ->
                if (text != null) {
                    node.str = checkEditText.text?.toString().orEmpty()
                    updateCheckBoxStr(
                        node,
                        false,
                        false,
                        bindingAdapterPosition,
                        checkEditText
                    )
                    deleteButton.visibility = View.VISIBLE
                }
            }

            // On toggle, the node is updated and stored, then data is resynced. tickClicked fires
            // only when ticking, not unticking. Focus then moves to this row and the text is
            // restyled.
            checkBox.setOnCheckedChangeListener { checkBox, b ->
                node.checked = b
                node.str = checkEditText.text?.toString().orEmpty()
                updateCheckBoxStr(node, false, false, bindingAdapterPosition, checkEditText)
                prepopulateItemsSync()
                if (node.checked) {
                    tickClicked?.invoke()
                }
                currentFocusPosition = bindingAdapterPosition
                checkEditText.requestFocus()
                manageSpannable(checkEditText, this.checkBox)
                deleteButton.visibility = View.VISIBLE
            }

            // Restores focus to the row that had it before the rebind, with the cursor at the end
            // of the text.
            if (currentFocusPosition != null && currentFocusPosition == bindingAdapterPosition) {
                checkEditText.requestFocus()
                checkEditText.setSelection(checkEditText.text?.length ?: 0)
            }

            deleteButton.visibility =
                if (currentFocusPosition == null || currentFocusPosition != bindingAdapterPosition) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }


            checkEditText.setOnFocusChangeListener { _, b ->
                if (b) {
                    currentFocusPosition = bindingAdapterPosition
                }
                deleteButton.visibility = if (!b) View.INVISIBLE else View.VISIBLE
            }

            // The Next action comes from setMultiLineCapSentencesAndDoneAction. Returning false
            // lets default editor handling continue.
            checkEditText.setOnEditorActionListener { textView, i, keyEvent ->
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    enterCallback?.invoke(bindingAdapterPosition)
                }
                false
            }

            // On backspace key-up, the current text is saved before deletion is reported with
            // false. Returning false still lets the key act on the text.
            checkEditText.setOnKeyListener { view, i, keyEvent ->
                if (i == KeyEvent.KEYCODE_DEL && keyEvent.action == KeyEvent.ACTION_UP) {
                    node.str = checkEditText.text?.toString().orEmpty()
                    updateCheckBoxStr(node, false, false, bindingAdapterPosition, checkEditText)
                    deleteCallback?.invoke(bindingAdapterPosition, false)
                }
                false
            }

            deleteButton.clickDebounce {
                val holder = this
                deleteCallback?.invoke(holder.bindingAdapterPosition, true)
            }
        }

        /**
         * Both callers pass checkEditText as edt. When checked, alpha drops to 0.6 and the whole
         * text gets the strike and hint-colour spans. When unchecked, the plain string is set
         * again, which drops earlier spans. Empty text only resets alpha.
         */
        private fun manageSpannable(edt: EditText, checkBox: CheckBox) {
            checkBox.alpha = 1f
            if (edt.text.isNotEmpty()) {
                if (checkBox.isChecked) {
                    checkBox.alpha = 0.6f
                    val spannable =
                        SpannableString(edt.text.toString()).setStrike(
                            start = 0,
                            end = edt.text.toString().length
                        ).setColor(
                            color = ContextCompat.getColor(
                                checkBox.context,
                                R.color.hint_color
                            ),
                            start = 0,
                            end = edt.text.toString().length
                        )
                    checkEditText.setText(spannable)
                    // Setting new text moves the cursor, so it is put back at the end.
                    checkEditText.setSelection(spannable.length)
                } else {
                    checkEditText.setText(edt.text?.toString())
                    checkEditText.setSelection(edt.text.length)
                }
            }
        }
    }

    /**
     * Numbered row: its label comes from numbersPositions, which is recomputed on every bind.
     */
    inner class NumberViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        internal val editText: SelectionEditText = view.findViewById(R.id.check_edit_text)
        private val numberText: TextView = view.findViewById(R.id.check_number)
        internal val deleteButton: ImageView = view.findViewById(R.id.check_delete)
        private var watcher: TextWatcher? = null

        fun bind(node: StringNode) {

            // Recomputes the numbers across the whole list each time, so the label below reads an
            // up-to-date value.
            updateCountersForNumberTicks()

            editText.removeTextChangedListener(watcher)

            setMultiLineCapSentencesAndDoneAction(editText)

            deleteButton.visibility = View.INVISIBLE

            // For example, the second row of a run shows "2.".
            numberText.text = "${numbersPositions.get(bindingAdapterPosition)}."

            editText.removeTextChangedListener(watcher)

            editText.setText(node.str)

            updateCheckBoxStr(node, true, false, bindingAdapterPosition, editText)

            if (currentFocusPosition != null && currentFocusPosition == bindingAdapterPosition) {
                deleteButton.visibility = View.VISIBLE
                editText.requestFocus()
                editText.setSelection(editText.text?.length ?: 0)
            }

            watcher = editText.doOnTextChanged { text, _, _, _ ->
                if (text != null) {
                    node.str = editText.text?.toString().orEmpty()
                    updateCheckBoxStr(node, true, false, bindingAdapterPosition, editText)
                    deleteButton.visibility = View.VISIBLE
                }
            }


            editText.setOnFocusChangeListener { _, b ->
                if (b) {
                    currentFocusPosition = bindingAdapterPosition
                }
                deleteButton.visibility = if (!b) View.INVISIBLE else View.VISIBLE
            }

            // Unlike the checkbox row, this returns true and consumes the backspace key-up after
            // reporting it.
            editText.setOnKeyListener { view, i, keyEvent ->
                val holder = this
                if (i == KeyEvent.KEYCODE_DEL && keyEvent.action == KeyEvent.ACTION_UP) {
                    node.str = editText.text?.toString().orEmpty()
                    updateCheckBoxStr(node, true, false, bindingAdapterPosition, editText)
                    deleteCallback?.invoke(holder.bindingAdapterPosition, false)
                    return@setOnKeyListener true
                }
                false
            }

            editText.setOnEditorActionListener { textView, i, keyEvent ->
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    enterCallback?.invoke(bindingAdapterPosition)
                }
                false
            }

            deleteButton.clickDebounce {
                val holder = this
                deleteCallback?.invoke(holder.bindingAdapterPosition, true)
            }
        }
    }

    /**
     * Bulleted row: it reuses the check_number view to draw a large bullet character instead of a
     * number.
     */
    inner class BulletViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        internal val editText: SelectionEditText = view.findViewById(R.id.check_edit_text)
        private val bulletText: TextView = view.findViewById(R.id.check_number)
        internal val deleteButton: ImageView = view.findViewById(R.id.check_delete)
        private var watcher: TextWatcher? = null

        fun bind(node: StringNode) {

            editText.removeTextChangedListener(watcher)

            setMultiLineCapSentencesAndDoneAction(editText)

            deleteButton.visibility = View.INVISIBLE

            bulletText.text = "\u2022"
            // The size is fixed in sp and font padding is removed so the bullet glyph sits level
            // with the text.
            bulletText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
            bulletText.setIncludeFontPadding(false)

            editText.removeTextChangedListener(watcher)

            editText.setText(node.str)

            updateCheckBoxStr(node, false, true, bindingAdapterPosition, editText)

            if (currentFocusPosition != null && currentFocusPosition == bindingAdapterPosition) {
                editText.requestFocus()
                editText.setSelection(editText.text?.length ?: 0)
                deleteButton.visibility = View.VISIBLE
            }

            watcher = editText.doOnTextChanged { text, _, _, _ ->
                if (text != null) {
                    node.str = editText.text?.toString().orEmpty()
                    updateCheckBoxStr(node, false, true, bindingAdapterPosition, editText)
                    deleteButton.visibility = View.VISIBLE
                }
            }

            editText.setOnFocusChangeListener { _, b ->
                if (b) {
                    currentFocusPosition = bindingAdapterPosition
                }
                deleteButton.visibility = if (!b) View.INVISIBLE else View.VISIBLE
            }

            editText.setOnKeyListener { view, i, keyEvent ->
                val holder = this
                if (i == KeyEvent.KEYCODE_DEL && keyEvent.action == KeyEvent.ACTION_UP) {
                    node.str = editText.text?.toString().orEmpty()
                    updateCheckBoxStr(node, false, true, bindingAdapterPosition, editText)
                    deleteCallback?.invoke(holder.bindingAdapterPosition, false)
                    return@setOnKeyListener true
                }
                false
            }

            editText.setOnEditorActionListener { textView, i, keyEvent ->
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    enterCallback?.invoke(bindingAdapterPosition)
                }
                false
            }

            deleteButton.clickDebounce {
                val holder = this
                deleteCallback?.invoke(holder.bindingAdapterPosition, true)
            }
        }
    }

    /**
     * Free-text row: typing a "1. " or "* " prefix at the start of any line asks the host to add a
     * numbered or bulleted item.
     */
    inner class EditTextExtraViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        internal val editText: SelectionEditText = view.findViewById(R.id.check_edit_text_extra)
        var watcher: TextWatcher? = null

        fun bind(text: String) {

            editText.removeTextChangedListener(watcher)

            editText.setText(text)

            updateExtraString(this, text)

            if (currentFocusPosition != null && currentFocusPosition == bindingAdapterPosition) {
                editText.requestFocus()
                editText.setSelection(editText.text?.length ?: 0)
            }

            // Line boundaries come from the text layout, so each wrapped visual line is scanned
            // separately.
            watcher = editText.doOnTextChanged { text, _, _, _ ->
                // A line starting with "1. " or "* " turns into a numbered or bulleted item
                val lineCount: Int = editText.lineCount
                var i = 0
                while (i < lineCount) {
                    val lineStart = editText.layout.getLineStart(i)
                    val lineEnd = editText.layout.getLineEnd(i)
                    val line = editText.text.toString().substring(lineStart, lineEnd)
                    // The three prefix characters are cut from the full text at that line's start.
                    // For example, "abc\n1. x" has its second line starting at 4, and removing 4
                    // until 7 gives "abc\nx". Returning after the first match means only one
                    // prefix is handled per change.
                    if (line.startsWith("1. ")) {
                        val string = editText.text.toString().removeRange(lineStart, lineStart + 3)
                        editText.setText(string)
                        updateExtraString(this, string)
                        addNumberOrBullet?.invoke(true)
                        PlannduAnalytics.log("Add Task", "number_tooltip")
                        prepopulateItemsSync()
                        return@doOnTextChanged
                    } else if (line.startsWith("* ")) {
                        // The same steps as above, but for the two-character bullet prefix.
                        val string = editText.text.toString().removeRange(lineStart, lineStart + 2)
                        editText.setText(string)
                        updateExtraString(this, string)
                        addNumberOrBullet?.invoke(false)
                        PlannduAnalytics.log("Add Task", "bullet_tooltip")
                        prepopulateItemsSync()
                        return@doOnTextChanged
                    }
                    ++i
                }
                // With no prefix found, the text is simply stored and data resynced.
                if (text != null) {
                    updateExtraString(this, text.toString())
                    prepopulateItemsSync()
                }
            }

            editText.setOnFocusChangeListener { _, b ->
                if (b) {
                    currentFocusPosition = bindingAdapterPosition
                }
            }

            editText.setOnKeyListener { view, i, keyEvent ->
                val holder = this
                if (i == KeyEvent.KEYCODE_DEL && keyEvent.action == KeyEvent.ACTION_UP) {
                    // This writes by index directly, without the padding used by
                    // updateExtraString.
                    listOfStrings[holder.bindingAdapterPosition] =
                        Pair(editText.text?.toString().orEmpty(), null)
                    deleteCallback?.invoke(holder.bindingAdapterPosition, false)
                    return@setOnKeyListener true
                }
                false
            }
        }
    }

    /**
     * Requests the Next action on the keyboard. The raw input type flags ask for multi-line text
     * with sentence capitalisation.
     */
    private fun setMultiLineCapSentencesAndDoneAction(edt: EditText) {
        edt.imeOptions = EditorInfo.IME_ACTION_NEXT
        edt.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
    }
}
