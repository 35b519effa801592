package com.meldevia.alldone.util

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * zipWith operator for 2 infinite LiveData streams. Result is created whenever each of inner stream has value in it.
 */
infix fun <A, B> LiveData<A>.zipWith(stream: LiveData<B>): LiveData<Pair<A, B>> {
    val result = MediatorLiveData<Pair<A, B>>()
    // Each side pairs its new value with the other's latest one, and nothing is emitted while
    // either is null. Sources feed the result only while it has an active observer.
    result.addSource(this) {
        if (it != null && stream.value != null) {
            result.value = Pair(it, stream.value!!)
        }
    }

    result.addSource(stream) {
        if (it != null && this.value != null) {
            result.value = Pair(this.value!!, it)
        }
    }

    return result
}
