/*
 * Pairs scanned text with a Long dateTime; text can be replaced after creation, dateTime cannot.
 */
package com.meldevia.alldone.model

data class TextScanned(val dateTime: Long,var text: String)
