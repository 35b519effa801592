/*
 * Sets CalendarFragment's empty-state bell icon and the today button's text color to match the
 * yellow, green or default theme.
 */
package com.meldevia.alldone.ui.calendar

import androidx.core.content.ContextCompat
import com.meldevia.alldone.R

internal fun CalendarFragment.applyThemeColorsToViews(){
        // isYellow is tested first, so yellow wins when both theme flags are true.
        if (isYellow){
            emptyImage.setImageResource(R.drawable.ic_bell_yellow)
            btnToday.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryYellowDark))
        } else if (isGreen){
            emptyImage.setImageResource(R.drawable.ic_bell_green)
            btnToday.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryGreenDark))
        }else {
            emptyImage.setImageResource(R.drawable.ic_bell)
            btnToday.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        }

    }
