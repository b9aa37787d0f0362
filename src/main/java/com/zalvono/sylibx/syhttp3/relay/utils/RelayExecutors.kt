/*
 * Creates thread pools whose threads are daemons, named with the given name plus a running number.
 */
package com.zalvono.sylibx.syhttp3.relay.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Executors of the relay code, with threads named after their user.
 */
object RelayExecutors {
    /**
     * A growing pool like AsyncTask's: idle threads are reused, a busy pool starts another thread,
     * so a task that waits on another task of the same executor cannot block it.
     */
    @JvmStatic
    fun newAsyncTaskExecutor(name: String): ExecutorService =
        Executors.newCachedThreadPool(namedFactory(name))

    /**
     * Bounded at nThreads, with extra tasks queued. When every thread waits on a queued task of
     * the same pool, the pool stalls.
     */
    @JvmStatic
    fun newFixedThreadPool(name: String, nThreads: Int): ExecutorService =
        Executors.newFixedThreadPool(nThreads, namedFactory(name))

    private fun namedFactory(name: String): ThreadFactory {
        // Each factory has its own counter, so one pool's threads are numbered #1, #2, #3 in
        // creation order.
        val count = AtomicInteger(1)
        // Daemon threads do not keep the JVM running.
        return ThreadFactory { runnable ->
            Thread(runnable, "$name #${count.getAndIncrement()}").apply { isDaemon = true }
        }
    }
}
