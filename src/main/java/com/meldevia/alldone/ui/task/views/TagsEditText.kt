/*
 * Combines a text input and a chip group into one entry field for tags or email addresses. Typing
 * a trailing comma turns the current text into a chip, and pressing delete in an empty field pulls
 * the last chip's text back for editing. Chips removed by delete or by their close icon have their
 * text appended to removedChips. getEmailsList reads the chips plus any valid pending address. The
 * layout is inflated before the views are looked up in init.
 */
package com.meldevia.alldone.ui.task.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputLayout
import com.meldevia.alldone.R

class TagsEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs) {

    var editText: EditText? = null
    val chipGroup: ChipGroup
    /**
     * Each removal appends, so the same text can appear more than once.
     */
    val removedChips = mutableListOf<String>()

    init {
        LayoutInflater.from(context).inflate(R.layout.tags_input_layout, this, true)

        val iInput = findViewById<TextInputLayout>(R.id.i_input_v)

        editText = iInput.editText!!
        chipGroup = findViewById(R.id.i_flex_box)

        // A single space keeps the field non-empty while chips are shown and it has no focus
        editText?.setOnFocusChangeListener { _, b ->
            if (b) {
                // The placeholder space is cleared on focus so typing does not start after it.
                if (editText?.text.toString() == " ")
                    editText?.text?.clear()
            } else {
                // With no chips the field is left empty and gets no placeholder.
                if (editText?.text.isNullOrEmpty() && chipGroup.childCount > 0) {
                    editText?.setText(" ")
                }
            }
        }

        // Moves the last chip's text back into the input field
        editText?.setOnKeyListener { _, i, keyEvent ->
            when (keyEvent.action) {
                KeyEvent.ACTION_DOWN -> {
                    if (i == KeyEvent.KEYCODE_DEL && editText?.text.isNullOrEmpty() && chipGroup.childCount > 0) {

                        val lastChild = chipGroup.getChildAt(chipGroup.childCount - 1)
                        lastChild as Chip

                        editText?.append(lastChild.text)
                        chipGroup.removeView(lastChild)
                        removedChips.add(lastChild.text.toString())
                        // Consuming the key keeps this same delete from also erasing the last
                        // character of the appended text.
                        return@setOnKeyListener true
                    } else return@setOnKeyListener false
                }
            }
            // ACTION_UP and other actions are passed on unhandled.
            return@setOnKeyListener false
        }

        // A trailing comma turns the typed text into a chip
        editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable) {

                val chip = text.toString()

                if (chip.isNotEmpty()) {
                    // Only a trailing comma triggers a chip. For example, pasting "a,b," gives the
                    // chip "a,b". Clearing the text runs this watcher again with empty text, which
                    // the isNotEmpty check skips.
                    if (chip.endsWith(",")) {
                        addNewChip(chip.removeSuffix(","))
                        text.clear()
                    }
                }
            }

            override fun beforeTextChanged(
                text: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
    }

    fun addNewChip(text: String) {
        val chip = LayoutInflater.from(context)
            .inflate(R.layout.item_chip, chipGroup, false) as Chip
        chip.id = ViewCompat.generateViewId()
        chip.text = text
        // The close icon removes only this chip and records its text.
        chip.setOnCloseIconClickListener {
            chipGroup.removeView(chip)
            removedChips.add(chip.text.toString())
        }
        chipGroup.addView(chip)
        if (removedChips.contains(chip.text.toString())) removedChips.remove(chip.text)
    }

    fun getEmailsList(): List<String> {
        val emailList = mutableListOf<String>()
        // Chip texts are returned in display order without validation.
        for (i in 0 until chipGroup.childCount) {
            val chip = chipGroup.getChildAt(i) as Chip
            emailList.add(chip.text.toString())
        }

        if (!editText?.text.isNullOrEmpty())
            // Only the unfinished input is checked against the email pattern, so the lone
            // placeholder space is never added.
            if (Patterns.EMAIL_ADDRESS.matcher(editText?.text.toString()).matches())
                editText?.text?.let {
                    emailList.add(it.toString())
                }

        return emailList
    }

}
