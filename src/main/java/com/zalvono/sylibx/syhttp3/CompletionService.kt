/*
 * Runs submitted Callables on a relay executor and yields their results in completion order,
 * treating null results and failed tasks as misses. mCount records how many tasks were submitted
 * and bounds every take loop, so tasks must be submitted before taking. takeFirstResult blocks the
 * caller until the first non-null result or until every task is used up. takeFirstAndOtherResult
 * also keeps draining the remaining tasks on the executor, passing each further non-null result on
 * and ending with onFinished.
 */
package com.zalvono.sylibx.syhttp3

import com.zalvono.sylibx.syhttp3.logger.SyHttpLog
import com.zalvono.sylibx.syhttp3.relay.utils.RelayExecutors
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService

internal class CompletionService<T> {

    companion object {
        private const val TAG = "CompletionService"
    }

    private val executor = RelayExecutors.newAsyncTaskExecutor(TAG)
    private val mService: ExecutorCompletionService<T> =
        ExecutorCompletionService<T>(executor)

    /**
     * Each take() consumes exactly one completed task, so this count is the most results that can
     * ever be taken.
     */
    private var mCount = 0

    fun hasTask(): Boolean {
        return mCount > 0
    }

    fun submit(callable: Callable<T>) {
        mService.submit(callable)
        mCount += 1
    }

    fun shutdownNow() {
        if (!executor.isShutdown && !executor.isTerminated) {
            executor.shutdownNow()
        }
    }

    /**
     * Example with three tasks: if the first to finish returns null and the second succeeds at
     * i=1, that result is returned and draining resumes at 2 in the background. If no task
     * succeeds, onFinished runs on the caller's thread and null is returned.
     */
    fun takeFirstAndOtherResult(otherResultCallback: OtherResultCallback<T>): T? {
        return internalTakeResult(0, onResultSuccess = { index, _ ->
            asyncTakeOtherResult(otherResultCallback, index + 1)
        }, onFinish = {
            otherResultCallback.onFinished()
        })
    }

    fun takeFirstResult(): T? {
        return internalTakeResult(0)
    }

    /**
     * Each step takes one more result on an executor thread and recurses until the index reaches
     * mCount. Once the executor is shut down, runOnOtherThread drops the step and onFinished is
     * never reached.
     */
    private fun asyncTakeOtherResult(callBack: OtherResultCallback<T>, start: Int) {
        runOnOtherThread {
            // Keep taking the remaining results on the executor thread, one at a time
            internalTakeResult(start, onResultSuccess = { i, result ->
                callBack.onOtherResultSuccess(result)
                asyncTakeOtherResult(callBack, i + 1)
            }, onFinish = {
                callBack.onFinished()
            })
        }
    }

    private fun runOnOtherThread(runnable: Runnable) {
        if (!executor.isShutdown && !executor.isTerminated) {
            executor.execute(runnable)
        }
    }

    private fun internalTakeResult(
        start: Int,
        onResultSuccess: ((index: Int, T) -> Unit)? = null,
        onFinish: (() -> Unit)? = null,
    ): T? {
        // A failed task (ExecutionException) still uses up its index and the loop moves on to the
        // next completed task.
        for (i in start until mCount) {
            try {
                val firstResult = mService.take().get()
                if (firstResult != null) {
                    onResultSuccess?.invoke(i, firstResult)
                    return firstResult
                }
            } catch (e: InterruptedException) {
                SyHttpLog.e(TAG, "InterruptedException: ${e.message ?: ""}")
            } catch (e: ExecutionException) {
                SyHttpLog.e(TAG, "ExecutionException: ${e.message ?: ""}")
            }
        }
        onFinish?.invoke()
        return null
    }

    interface OtherResultCallback<T> {
        fun onOtherResultSuccess(result: T)
        fun onFinished()
    }
}
