/*
 * Shows a list of OptionItem rows and marks one of them as selected by its id. ListAdapter diffs
 * each submitted list with DIFF_CALLBACK. Each bound row reads the adapter's optionSelected,
 * isYellow and isGreen fields to pick bold text, the colour of the check icon and whether that
 * icon is visible. Tapping a row stores its id in optionSelected and passes the option to
 * optionSelectedListener. The adapter does not rebind other rows itself, so a row selected earlier
 * keeps its look until it is bound again.
 */
package com.meldevia.alldone.ui.task.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.model.OptionItem

class OptionsSelectableAdapter :
    ListAdapter<OptionItem, OptionsSelectableAdapter.ProjectViewHolder>(DIFF_CALLBACK) {

    companion object {
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<OptionItem> =
            object : DiffUtil.ItemCallback<OptionItem>() {
                override fun areItemsTheSame(
                    oldTag: OptionItem,
                    newTag: OptionItem
                ): Boolean {
                    // Rows are matched by id alone, so a changed text or icon counts as an update
                    // of the same row.
                    return oldTag.id == newTag.id
                }

                override fun areContentsTheSame(
                    oldTag: OptionItem,
                    newTag: OptionItem
                ): Boolean {
                    // Neither optionSelected nor the colour flags take part in this check, so
                    // changing them does not by itself rebind any row.
                    return oldTag.text == newTag.text
                            && oldTag.icon == newTag.icon
                            && oldTag.id == newTag.id
                }
            }
    }


    /**
     * The default -1 selects nothing unless some option's id is -1.
     */
    var optionSelected: Int? = -1
    var isYellow: Boolean = false
    var isGreen: Boolean = false

    var optionSelectedListener: OptionSelectedListener? = null

    interface OptionSelectedListener {
        fun onOptionSelected(option: OptionItem)
    }

    inner class ProjectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val optionContainer: ConstraintLayout = itemView.findViewById(
            R.id.option_item_container
        )
        private val optionName: TextView = itemView.findViewById(
            R.id.option_name
        )
        private val optionIcon: ImageView = itemView.findViewById(
            R.id.option_icon
        )
        private val optionSelectedIcon: ImageView = itemView.findViewById(
            R.id.option_selected_icon
        )

        fun bind(option: OptionItem) {
            // The chosen typeface style also serves as the selected flag for the lines below.
            val selected = if (optionSelected != null && optionSelected == option.id) {
                Typeface.BOLD
            } else {
                Typeface.NORMAL
            }

            // isYellow wins when both flags are true. With neither flag set, the blue check is
            // used.
            val iconID = if (isYellow) {
                R.drawable.ic_check_circle_yellow
            } else if (isGreen) {
                R.drawable.ic_check_circle_green
            } else {
                R.drawable.ic_check_circle_blue
            }

            optionSelectedIcon.setImageResource(iconID)

            optionSelectedIcon.isVisible = selected != Typeface.NORMAL
            optionIcon.isSelected = selected != Typeface.NORMAL
            optionName.setTypeface(optionName.typeface, selected)


            optionIcon.setImageResource(option.icon)
            optionName.text = option.text

            // The selection is stored before the listener runs, so the listener already sees the
            // new optionSelected.
            optionContainer.clickDebounce {
                optionSelected = option.id
                optionSelectedListener?.onOptionSelected(option)
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_bottom_option, parent, false)
        return ProjectViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ProjectViewHolder, position: Int) {
        val currentProject = getItem(position)
        if (currentProject != null) {
            holder.bind(currentProject)
        }
    }


}
