/*
 * RecyclerView holder for one month cell, inflating item_monthly_calendar with the parent's layout
 * params but not attaching it.
 */
package com.meldevia.alldone.ui.calendar.monthView

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.meldevia.alldone.R

class ViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_monthly_calendar, parent, false)) {
}
