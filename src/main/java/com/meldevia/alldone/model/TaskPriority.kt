/*
 * Four task priority levels declared from CRITICAL down to LOW, so ordinal rises as priority
 * falls.
 */
package com.meldevia.alldone.model

enum class TaskPriority {
    CRITICAL,
    HIGH,
    MEDIUM,
    LOW,
}
