/*
 * Adapter that lists BgColor swatches in a RecyclerView and keeps one of them selected. The shared
 * tagSelectedPosition, starting at 0, decides which row shows the tick icon in bind and which
 * colour getColorSelected returns. Each row's shape is filled with its colour and stroked with a
 * matching darker resource. A click moves the selection, redraws the old and new rows, and then
 * reports the colour to the listener.
 */
package com.meldevia.alldone.ui.task.adapter

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.clickDebounce
import com.meldevia.alldone.extensions.getPx
import com.meldevia.alldone.model.BgColor

class ColorsAdapter(private val items: List<BgColor>): RecyclerView.Adapter<ColorsAdapter.ViewHolder>() {

  /**
   * Index into items, not bounds-checked when set from outside, so reads of it go through
   * getOrNull.
   */
  var tagSelectedPosition: Int = 0

  /**
   * May stay null; clicks then still move the selection but report to no one.
   */
  var listener: Listener? = null

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val view = LayoutInflater.from(parent.context)
      .inflate(R.layout.item_color, parent, false)
    return ViewHolder(view)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    // getOrNull makes a position past the end of items bind nothing instead of throwing.
    items.getOrNull(position)?.let {
      holder.bind(it, position)
    }
  }

  override fun getItemCount() = items.size

  /**
   * Falls back to BgColor.GRAY when the index lies outside items, e.g. 5 with a three-item list.
   */
  fun getColorSelected(): BgColor {
    return items.getOrNull(tagSelectedPosition) ?: BgColor.GRAY
  }

  /**
   * Declared as fun interface so callers can assign a lambda.
   */
  fun interface Listener {
    fun onTagClick(bgColor: BgColor)
  }

  inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    private val tagColor: ImageView = itemView.findViewById(R.id.tag_color)
    private val tagIcon: ImageView = itemView.findViewById(R.id.tag_icon)

    fun bind(bgColor: BgColor, position: Int) {
      // Card color icon visibility
      tagIcon.visibility = if (tagSelectedPosition == position) {
        View.VISIBLE
      } else {
        View.GONE
      }
      // Card fill and stroke color
      // mutate() first: every row's shape shares one state, so a colour set on it would show on all rows.
      (tagColor.background.mutate() as GradientDrawable)
        .setColor(ContextCompat.getColor(itemView.context, bgColor.resId))
      (tagColor.background as GradientDrawable).setStroke(
        1.getPx(),
        ContextCompat.getColor(
          itemView.context, when (bgColor.resId) {
            // Each listed fill colour maps to its own stroke resource; any resId not listed gets
            // clearWhiteStroke.
            R.color.clearBlue -> R.color.clearBlueStroke
            R.color.clearBrown -> R.color.clearBrownStroke
            R.color.clearGreen -> R.color.clearGreenStroke
            R.color.clearGrey -> R.color.clearGreyStroke
            R.color.clearLightBlue -> R.color.clearLightBlueStroke
            R.color.clearOrange -> R.color.clearOrangeStroke
            R.color.clearPink -> R.color.clearPinkStroke
            R.color.clearPurple -> R.color.clearPurpleStroke
            R.color.clearRed -> R.color.clearRedStroke
            R.color.clearTeal -> R.color.clearTealStroke
            R.color.clearYellow -> R.color.clearYellowStroke
            else -> R.color.clearWhiteStroke
          }
        )
      )

      // The handler is set again on every bind, so it captures this row's current position and
      // colour.
      tagColor.clickDebounce {
        val lastPosition = tagSelectedPosition
        tagSelectedPosition = position
        // Both rows are redrawn so the old tick disappears and the new one appears; clicking the
        // selected swatch notifies the same row twice.
        notifyItemChanged(lastPosition)
        notifyItemChanged(tagSelectedPosition)
        listener?.onTagClick(bgColor)
      }
    }
  }
}
