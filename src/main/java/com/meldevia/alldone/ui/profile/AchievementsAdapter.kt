/*
 * Binds a fixed list of achievements to rows that show the level as text and the image as a
 * drawable resource. Row clicks go to an optional Listener, which receives the achievement and the
 * row's position at click time.
 */
package com.meldevia.alldone.ui.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.model.Achievement

class AchievementsAdapter(private val items: List<Achievement>) :
    RecyclerView.Adapter<AchievementsAdapter.ViewHolder>() {

    /**
     * Read on each click rather than at bind time, so it can be set or swapped after rows are
     * bound.
     */
    var listener: Listener? = null
    var isYellow: Boolean = false
    var isGreen: Boolean = false

    interface Listener {
        fun onBadgeClick(achievement: Achievement, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_achievement, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item, position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val badge: AppCompatImageView = itemView.findViewById(R.id.achievement_badge)
        private val badgeLevel: AppCompatTextView = itemView.findViewById(R.id.achievement_level)

        fun bind(achievement: Achievement, position: Int) {
            badgeLevel.text = achievement.level.toString()
            badge.setImageResource(achievement.image)

            // Each bind replaces the holder's click handler, so a recycled row reports the
            // achievement it was most recently bound to.
            itemView.clickDebounce {
                // Uses the position when the click happens instead of the bound position, which
                // can be RecyclerView.NO_POSITION (-1) while the row is being removed.
                listener?.onBadgeClick(achievement, bindingAdapterPosition)
            }
        }
    }
}
