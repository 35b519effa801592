package com.meldevia.alldone.ui.task

// Collects emitted values without acting on them
suspend fun observeInLifecycleAction(value: Any?) {
}
