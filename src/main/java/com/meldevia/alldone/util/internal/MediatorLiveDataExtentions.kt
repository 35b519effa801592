/*
 * Lets a MediatorLiveData follow one, two or three LiveData sources, mapping or merging their
 * values into its own. The two- and three-source versions emit only once every other source
 * already holds a non-null value, whichever source fired. All results go through one shared helper
 * that posts asynchronously. It can also skip values equal to the last one posted for that
 * mediator, which it tracks in a process-wide map.
 */
package com.meldevia.alldone.util.internal

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import java.util.WeakHashMap

/**
 * Weak keys let a mediator be collected while it is still an entry; the map is only touched inside
 * a synchronized block.
 */
private val lastPostedValues = WeakHashMap<MediatorLiveData<*>, Any?>()

fun <SourceType, TargetType> MediatorLiveData<TargetType>.subscribeTo(
    source: LiveData<SourceType>,
    distinctUntilChanged: Boolean = true,
    mapping: (SourceType) -> TargetType
) {
    addSource(source) {
        postValue(distinctUntilChanged, mapping(it))
    }
}

fun <FirstSourceType, SecondSourceType, TargetType> MediatorLiveData<TargetType>.subscribeTo(
    firstSource: LiveData<FirstSourceType>,
    secondSource: LiveData<SecondSourceType>,
    distinctUntilChanged: Boolean = true,
    merging: (FirstSourceType, SecondSourceType) -> TargetType
) {
    addSource(firstSource) {
        // If the second source is still null, this emission is dropped rather than queued, and
        // nothing is posted until both sources hold values.
        val secondValue = secondSource.value ?: return@addSource
        postValue(distinctUntilChanged, merging(it, secondValue))
    }

    addSource(secondSource) {
        val firstValue = firstSource.value ?: return@addSource
        postValue(distinctUntilChanged, merging(firstValue, it))
    }
}

fun <FirstSourceType, SecondSourceType, ThirdSourceType, TargetType> MediatorLiveData<TargetType>.subscribeTo(
    firstSource: LiveData<FirstSourceType>,
    secondSource: LiveData<SecondSourceType>,
    thirdSource: LiveData<ThirdSourceType>,
    distinctUntilChanged: Boolean = true,
    merging: (FirstSourceType, SecondSourceType, ThirdSourceType) -> TargetType
) {
    addSource(firstSource) {
        val secondValue = secondSource.value ?: return@addSource
        val thirdValue = thirdSource.value ?: return@addSource
        postValue(distinctUntilChanged, merging(it, secondValue, thirdValue))
    }

    addSource(secondSource) {
        val firstValue = firstSource.value ?: return@addSource
        val thirdValue = thirdSource.value ?: return@addSource
        postValue(distinctUntilChanged, merging(firstValue, it, thirdValue))
    }

    addSource(thirdSource) {
        val firstValue = firstSource.value ?: return@addSource
        val secondValue = secondSource.value ?: return@addSource
        postValue(distinctUntilChanged, merging(firstValue, secondValue, it))
    }
}

private fun <T> MediatorLiveData<T>.postValue(distinctUntilChanged: Boolean, newValue: T) {
    val oldValue = value ?: postValue(newValue)

    // When the new value equals the latest posted one (or the current one), nothing is posted.
    synchronized(lastPostedValues) {
        // The recorded posted value is preferred over value, because a posted value is not visible
        // through value until delivered. Example: posting 5 twice before the main thread runs
        // drops the second.
        val latestValue = if (lastPostedValues.containsKey(this)) lastPostedValues[this] else oldValue
        if (distinctUntilChanged && latestValue == newValue) return
        lastPostedValues[this] = newValue
    }

    // Outside the lock; if several posts are pending, LiveData delivers only the latest.
    postValue(newValue)
}
