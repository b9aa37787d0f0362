/*
 * Gives event managers a callback list without duplicates, which dispatch can iterate while
 * callbacks are added or removed.
 */
package com.zalvono.sylibx.syhttp3.events

import com.zalvono.sylibx.syhttp3.relay.RelayRecord
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Marker of the callbacks an event manager calls.
 */
interface BaseCallback

/**
 * Holds the registered callbacks of an event manager; safe to change while events are dispatched.
 */
abstract class BaseEventManager<T : BaseCallback> {
    /**
     * Iterators of a CopyOnWriteArrayList see a snapshot, so a callback may unregister itself
     * during dispatch.
     */
    protected val callbacks: MutableList<T> = CopyOnWriteArrayList()

    fun registerCallback(callback: T) {
        // Callbacks that are equal are registered only once.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback)
        }
    }

    fun unregisterCallback(callback: T) {
        // Removing a callback that was never registered does nothing.
        callbacks.remove(callback)
    }
}

/**
 * Events carry copies, so listeners never see a record change under them.
 */
internal fun copy(record: RelayRecord): RelayRecord = record.copy()
