package com.meldevia.alldone.model

/**
 * Reordering these entries changes their ordinals, and renaming them changes their name strings.
 */
enum class TaskStatus {
    TODO,
    IN_PROGRESS,
    DONE,
}
