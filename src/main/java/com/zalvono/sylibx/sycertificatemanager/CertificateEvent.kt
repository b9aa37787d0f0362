/*
 * Keeps a process-wide set of certificate listeners and delivers events to them. Registering and
 * unregistering take the write half of a read-write lock. notifyEvent copies the set under the
 * read lock and runs the action on the copy with no lock held, so a callback may itself register
 * or unregister listeners.
 */
package com.zalvono.sylibx.sycertificatemanager

import java.util.concurrent.locks.ReentrantReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock

object CertificateEvent {
    private val listenerLock: ReentrantReadWriteLock = ReentrantReadWriteLock()
    private val listeners: Set<Listener> = HashSet()

    interface Listener {
        fun onAllItemCleared() {}
        fun onItemAdded(item: CertificateItem) {}
        fun onItemDeleted(item: CertificateItem) {}
    }

    @JvmStatic
    fun registerListener(listener: Listener) {
        // Read holds must be released before the write lock can be taken; they are restored afterwards.
        val readLock: ReadLock = listenerLock.readLock()
        val readHoldCount: Int
        // A read hold cannot be upgraded, so a thread holding read locks but not the write lock
        // would block forever in lock(). A thread that already holds the write lock may take it
        // again, so in that case no holds are dropped.
        if (listenerLock.getWriteHoldCount() == 0) {
            readHoldCount = listenerLock.getReadHoldCount()
        } else {
            readHoldCount = 0
        }

        for (i in 0 until readHoldCount) {
            readLock.unlock()
        }

        val writeLock: WriteLock = listenerLock.writeLock()
        writeLock.lock()
        try {
            (listeners as HashSet<Listener>).add(listener)
        } finally {
            // Taking the read holds back before releasing the write lock is a permitted downgrade,
            // and it leaves the caller with the same holds it came in with.
            for (i in 0 until readHoldCount) {
                readLock.lock()
            }
            writeLock.unlock()
        }
    }

    @JvmStatic
    fun unregisterListener(listener: Listener): Boolean {
        // Read holds must be released before the write lock can be taken; they are restored afterwards.
        val readLock: ReadLock = listenerLock.readLock()
        val readHoldCount: Int
        if (listenerLock.getWriteHoldCount() == 0) {
            readHoldCount = listenerLock.getReadHoldCount()
        } else {
            readHoldCount = 0
        }

        for (i in 0 until readHoldCount) {
            readLock.unlock()
        }

        val writeLock: WriteLock = listenerLock.writeLock()
        writeLock.lock()
        try {
            return (listeners as HashSet<Listener>).remove(listener)
        } finally {
            for (i in 0 until readHoldCount) {
                readLock.lock()
            }
            writeLock.unlock()
        }
    }

    fun notifyEvent(action: (Listener) -> Unit) {
        val listenerLockReadLock: ReadLock = listenerLock.readLock()
        listenerLockReadLock.lock()
        val copies: MutableSet<Listener>
        try {
            copies = HashSet<Listener>(listeners)
        } finally {
            listenerLockReadLock.unlock()
        }
        for (l in copies) {
            action(l)
        }
    }
}
