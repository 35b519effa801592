/*
 * Shows a list of ReminderOptionItem rows, each with an icon, a text and a cancel icon that
 * appears only for enabled options. ListAdapter diffs each submitted list with DIFF_CALLBACK. When
 * blockPremium is set, bind dims the options with id 1 or 2. Taps on the row and on its cancel
 * icon go to optionSelectedListener together with the row's current adapter position and its item.
 */
package com.meldevia.alldone.ui.task.adapter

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
import com.meldevia.alldone.model.ReminderOptionItem

class SimpleOptionsAdapter :
    ListAdapter<ReminderOptionItem, SimpleOptionsAdapter.ProjectViewHolder>(DIFF_CALLBACK) {

    /**
     * It is read during bind, so a change affects only rows bound after it.
     */
    var blockPremium = false

    companion object {
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<ReminderOptionItem> =
            object : DiffUtil.ItemCallback<ReminderOptionItem>() {
                override fun areItemsTheSame(
                    oldTag: ReminderOptionItem,
                    newTag: ReminderOptionItem
                ): Boolean {
                    return oldTag.id == newTag.id
                }

                override fun areContentsTheSame(
                    oldTag: ReminderOptionItem,
                    newTag: ReminderOptionItem
                ): Boolean {
                    // Whole-item equality decides whether a row with the same id is rebound.
                    return oldTag == newTag
                }
            }
    }


    var optionSelectedListener: OptionSelectedListener? = null

    interface OptionSelectedListener {
        fun onOptionSelected(position: Int, option: ReminderOptionItem)
        fun onOptionCancel(position: Int, option: ReminderOptionItem)
    }

    inner class ProjectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val optionContainer: ConstraintLayout = itemView.findViewById(
            R.id.simple_item_container
        )
        private val optionName: TextView = itemView.findViewById(
            R.id.option_name
        )
        private val optionIcon: ImageView = itemView.findViewById(
            R.id.option_icon
        )
        private val cancelIcon: ImageView = itemView.findViewById(
            R.id.option_cancel
        )

        fun bind(option: ReminderOptionItem) {
            optionIcon.setImageResource(option.icon)
            optionName.text = option.text
            cancelIcon.isVisible = option.isEnabled

            // With blockPremium set, options 1 and 2 are drawn at half opacity, but their click
            // handlers are still attached.
            if (blockPremium && option.id == 1) {
                optionName.alpha = 0.5f
                optionIcon.alpha = 0.5f
            } else if (blockPremium && option.id == 2) {
                optionName.alpha = 0.5f
                optionIcon.alpha = 0.5f
            } else {
                optionName.alpha = 1f
                optionIcon.alpha = 1f
            }

            cancelIcon.clickDebounce {
                // bindingAdapterPosition is read at tap time, so it reflects moves made since
                // binding. It can be RecyclerView.NO_POSITION while the row is being removed.
                optionSelectedListener?.onOptionCancel(bindingAdapterPosition, option)
            }

            optionContainer.clickDebounce {
                optionSelectedListener?.onOptionSelected(bindingAdapterPosition, option)
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_simple_option, parent, false)
        return ProjectViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ProjectViewHolder, position: Int) {
        val currentProject = getItem(position)
        if (currentProject != null) {
            holder.bind(currentProject)
        }
    }


}
