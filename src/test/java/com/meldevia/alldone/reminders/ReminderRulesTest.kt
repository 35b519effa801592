/*
 * Checks getTimeExactForAlarmInMilliseconds, which turns an hour, a minute, a list of Calendar
 * weekdays and an optional date into the epoch millis an alarm should fire at. With weekdays it
 * picks the next chosen day, and with a date it uses that day. With neither, a time already passed
 * today moves to tomorrow.
 */
package com.meldevia.alldone.reminders

import com.meldevia.alldone.extensions.getTimeExactForAlarmInMilliseconds
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ReminderRulesTest {

    @Test
    fun triggerFallsOnNextChosenWeekdayOrOnTheChosenDate() {
        // Taken first, so the trigger can be checked as later than the moment the test began.
        val now = System.currentTimeMillis()
        // Every weekday but today's: tomorrow at 07:15.
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        // Calendar weekdays run from 1 (Sunday) to 7, so leaving out today makes tomorrow the
        // nearest chosen day, whatever the time of day.
        val otherDays = (1..7).filter { it != today }
        val weekly = Calendar.getInstance().apply {
            timeInMillis = getTimeExactForAlarmInMilliseconds(7, 15, otherDays)
        }
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        assertTrue(weekly.timeInMillis > now)
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), weekly.get(Calendar.DAY_OF_YEAR))
        assertEquals(7, weekly.get(Calendar.HOUR_OF_DAY))
        assertEquals(15, weekly.get(Calendar.MINUTE))

        // No weekdays: the chosen date at the chosen time.
        val chosen = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 10) }
        val once = Calendar.getInstance().apply {
            timeInMillis = getTimeExactForAlarmInMilliseconds(21, 5, emptyList(), chosen.time)
        }
        // The year is compared as well, since ten days ahead may fall in the next year.
        assertEquals(chosen.get(Calendar.YEAR), once.get(Calendar.YEAR))
        assertEquals(chosen.get(Calendar.DAY_OF_YEAR), once.get(Calendar.DAY_OF_YEAR))
        assertEquals(21, once.get(Calendar.HOUR_OF_DAY))
        assertEquals(5, once.get(Calendar.MINUTE))
    }

    @Test
    fun aTimePassedTodayWithNoWeekdaysOrDateRingsTomorrow() {
        // 00:00 has always passed: the check is strictly later.
        val next = Calendar.getInstance().apply { timeInMillis = getTimeExactForAlarmInMilliseconds(0, 0, emptyList()) }
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        assertTrue(next.timeInMillis > System.currentTimeMillis())
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR))
    }
}
