/*
 * Wraps each observer so that a value is passed on only while the shared pending flag is set.
 * setValue raises the flag, and the first wrapper to run clears it with compareAndSet. An observer
 * that registers after the value was consumed gets no replay, and with several observers only one
 * receives each value.
 */
package com.ixledor.permission.util

import android.util.Log
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

// LiveData that delivers each set value to its observer only once

class SingleLiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {

        if (hasActiveObservers()) {
            Log.w(TAG, "Multiple observers registered but only one will be notified of changes.")
        }

        super.observe(owner, object : Observer<T> {
            override fun onChanged(t: T?) {
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t)
                }
            }
        })
    }

    @MainThread
    override fun setValue(t: T?) {
        // The flag is raised before super.setValue because that call dispatches to the wrappers at
        // once.
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Posts a null value, for events that carry no data.
     */
    @MainThread
    fun call() {
        // postValue later calls setValue on the main thread, so the pending flag is raised there
        // as well.
        postValue(null)
    }

    companion object {
        private const val TAG = "SingleLiveEvent"
    }
}
