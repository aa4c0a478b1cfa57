package io.parking.core.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.MediatorLiveData

/**
 * Drops the observers this owner already has on the LiveData, then observes again, so repeated
 * setups do not stack observers.
 */
fun <T> LiveData<T>.reObserve(owner: LifecycleOwner, observer: Observer<in T>) {
    removeObservers(owner)
    observe(owner, observer)
}

@JvmName("reObserveLiveData")
fun <T> reObserve(liveData: LiveData<T>, owner: LifecycleOwner, observer: Observer<in T>) {
    liveData.reObserve(owner, observer)
}

/**
 * Emits only when the resource differs from the previous one (see [Resource.equals]).
 */
fun <T> LiveData<Resource<T>>.getDistinct(): LiveData<Resource<T>> {
    val distinct = MediatorLiveData<Resource<T>>()
    var first = true
    distinct.addSource(this) { value ->
        if (first || distinct.value != value) {
            first = false
            distinct.value = value
        }
    }
    return distinct
}
