package com.meldevia.alldone.model

/**
 * A date and time as the backend sends them; month is 1-based.
 */
data class PlannduDateWrapper(val date: DatePart, val time: TimePart) {
    data class DatePart(val year: Int, val month: Int, val day: Int)

    data class TimePart(val hour: Int, val minute: Int)
}
