package com.meldevia.alldone.ui.task

// Collected values are ignored
private suspend fun observeInLifecycle2(value: Any?) {
}
