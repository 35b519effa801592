/*
 * Expand states as Int constants checked by @IntDef, with the annotation kept only in source;
 * EXPANDED is 0.
 */
package com.meldevia.alldone.ui.task.views.expandable

import androidx.annotation.IntDef

@IntDef(
    value = [
        COLLAPSED,
        COLLAPSING,
        EXPANDING,
        EXPANDED,
        FIXED_SIZE
    ]
)
@Retention(value = AnnotationRetention.SOURCE)
annotation class ExpandState

const val EXPANDING = 1
const val COLLAPSING = 2
const val EXPANDED = 0
const val COLLAPSED = 3
const val FIXED_SIZE = 4
