/*
 * Describes one timed step of a focus session, which counts as a work period unless isBreak is
 * set.
 */
package com.meldevia.alldone.model

data class FocusSection(val id: Int, val time: Long, val isBreak: Boolean = false)
