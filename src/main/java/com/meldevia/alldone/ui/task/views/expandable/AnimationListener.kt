/*
 * Callbacks for the start, cancel and end of an expand or collapse animation, each given an
 * ExpandState.
 */
package com.meldevia.alldone.ui.task.views.expandable

interface AnimationListener {
    fun onStart(@ExpandState state: Int)
    fun onCancel(@ExpandState state: Int)
    fun onEnd(@ExpandState state: Int)
}
