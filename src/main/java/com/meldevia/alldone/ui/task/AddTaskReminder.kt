/*
 * Builds an AlarmNotification for one task and hands it to the fragment's alarmManager. The hour
 * and minute come from triggerCal, and the repeat days and periods from config, or empty values
 * when config is null. The name is the title, or else the body. The description combines the body
 * text with its checklist entries, falling back to the translated today label plus toDay.
 */
package com.meldevia.alldone.ui.task

import com.meldevia.alldone.R
import com.meldevia.alldone.extensions.getTicksFromString
import com.meldevia.alldone.extensions.removeTicksFromString
import com.meldevia.alldone.model.AbstractExpandableDataProvider
import com.meldevia.alldone.model.AlarmNotification
import com.meldevia.alldone.model.RepeatingConfiguration
import com.meldevia.alldone.ui.task.adapter.StringNode
import java.util.Calendar

suspend fun TasksFragment.addTaskReminder(
    task: AbstractExpandableDataProvider.ChildData,
    triggerCal: Calendar,
    config: RepeatingConfiguration?,
    toDay: String
) {
    // A null body gives no ticks, so editTexts below stays empty too.
    val checkBoxesNew = task.body?.getTicksFromString()?.toMutableList() ?: mutableListOf()
    val editTexts = mutableListOf<Pair<String?, StringNode?>>().apply {
        checkBoxesNew.forEach {
            add(it.extraEditText to it.stringNode)
        }
    }
    alarmManager.addReminder(
        AlarmNotification(
            task.id, triggerCal.get(
                Calendar.HOUR_OF_DAY
            ), triggerCal.get(
                Calendar.MINUTE
            ),
            config?.listOfSelectedDays ?: listOf(), config?.repeatPeriod ?: "",
            config?.untilPeriod ?: "", task.title?.takeIf { it.isNotEmpty() } ?: task.body.toString(), tasksViewModel.getAllTicksAndTextsCombined(task.body?.removeTicksFromString() ?: "", editTexts).let {
                // Without any ticks or texts the reminder shows the day and time instead
                if (it.isEmpty()) getString(R.string.today) + ", " + toDay
                else "$it"
            }, triggerCal.time
        )
    )
}
