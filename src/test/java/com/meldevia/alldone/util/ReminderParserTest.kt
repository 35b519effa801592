package com.meldevia.alldone.util

import com.meldevia.alldone.model.RepeatingConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import java.util.Locale

// The plain Application: these rules need none of App's start-up.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReminderParserTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    @Test
    fun repeatStringsParse() {
        assertEquals(RepeatingConfiguration(listOf(1, 3), "", "never"), ReminderParser.repeatingStringToConfig("[1,x,3]!never"))
        assertEquals(RepeatingConfiguration(emptyList(), "2day", "3times"), ReminderParser.repeatingStringToConfig("2day!3times"))
        assertNull(ReminderParser.repeatingStringToConfig("!never"))
        assertNull(ReminderParser.repeatingStringToConfig(null))
        // weekToStr writes what repeatingStringToConfig reads back.
        assertEquals(listOf(2, 6), ReminderParser.repeatingStringToConfig(ReminderParser.weekToStr("", listOf(2, 6)) + "!never")?.listOfSelectedDays)
    }

    @Test
    fun repeatStringsReadAsText() {
        Locale.setDefault(Locale.US)
        assertEquals("2 days", ReminderParser.repeatToStr(context, "2day"))
        assertEquals("month", ReminderParser.repeatToStr(context, "1month"))
        assertEquals("1 time", ReminderParser.untilToStr(context, "1times"))
        assertEquals("until Mar 05, 2027", ReminderParser.untilToStr(context, "Mar 05, 2027"))
        assertEquals("", ReminderParser.untilToStr(context, "never"))
        assertEquals(listOf("Sun", "Sat", ""), RepeatingConfiguration(listOf(1, 7, 9), "", "").selectedWeeklyDaysToString(context))
    }
}
