package com.meldevia.alldone.repository

import java.text.SimpleDateFormat
import java.util.Date

private fun Date.formatDateForBackend(): String {
    val pattern = "yyyy-MM-dd'T'HH:mm:ss"
    // Uses the default locale and time zone; the output carries no zone offset.
    val simpleDateFormat = SimpleDateFormat(pattern)
    return simpleDateFormat.format(this)
}
