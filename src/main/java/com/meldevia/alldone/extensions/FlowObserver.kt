package com.meldevia.alldone.extensions

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Collects flow while lifecycleOwner is started: collection starts on ON_START and is cancelled
 * on ON_STOP, so values emitted while stopped wait in the flow (or are dropped by it).
 */
class FlowObserver<T>(
    lifecycleOwner: LifecycleOwner,
    private val flow: Flow<T>,
    private val collector: suspend (T) -> Unit
) {
    private var job: Job? = null

    init {
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { source, event ->
            when (event) {
                Lifecycle.Event.ON_START -> job = source.lifecycleScope.launch {
                    flow.collect { collector(it) }
                }
                Lifecycle.Event.ON_STOP -> {
                    job?.cancel()
                    job = null
                }
                else -> Unit
            }
        })
    }
}

// Collects emitted values without acting on them
suspend fun observeInLifecycleAction(value: Any?) {
}

/**
 * Runs the flow (and the onEach steps before it) while lifecycleOwner is started.
 */
fun <T> Flow<T>.observeInLifecycle(lifecycleOwner: LifecycleOwner) =
    FlowObserver(lifecycleOwner, this, ::observeInLifecycleAction)
