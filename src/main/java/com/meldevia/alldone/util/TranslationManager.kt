/*
 * Builds a new map on every call from fixed group keys to localized labels taken from string
 * resources. It covers categories, time ranges, priorities and statuses. Callers can look up a
 * stored key such as "in_progress" to get its display text.
 */
package com.meldevia.alldone.util

import android.content.Context
import com.meldevia.alldone.R

object TranslationManager {

    fun getTranslatedMap(context: Context): HashMap<String, String> {
        // The capacity of 20 is above the 15 entries added here.
        val translatedMap = HashMap<String, String>(20)
        translatedMap["personal"] = context.getString(R.string.group_personal)
        translatedMap["work"] = context.getString(R.string.group_work)
        translatedMap["groceries"] = context.getString(R.string.group_groceries)
        translatedMap["today"] = context.getString(R.string.group_today)
        translatedMap["tomorrow"] = context.getString(R.string.group_tomorrow)
        // The key "next_week" is mapped to the group_this_week resource.
        translatedMap["next_week"] = context.getString(R.string.group_this_week)
        translatedMap["upcoming"] = context.getString(R.string.group_upcoming)
        translatedMap["critical"] = context.getString(R.string.group_critical)
        translatedMap["high"] = context.getString(R.string.group_high)
        translatedMap["medium"] = context.getString(R.string.group_medium)
        translatedMap["low"] = context.getString(R.string.group_low)
        translatedMap["todo"] = context.getString(R.string.group_todo)
        translatedMap["in_progress"] = context.getString(R.string.group_in_progress)
        translatedMap["done"] = context.getString(R.string.group_done)
        translatedMap["undefined"] = context.getString(R.string.group_undefined)

        return translatedMap
    }

}
