/*
 * Builds a callback that gathers the secondary relay results from a CompletionService, keeps the
 * best one, and, when finished, stores it, runs a hook and shuts the service down. Receiving a
 * result and finishing both lock the same callback object, so the kept result is read and written
 * under one lock.
 */
package com.zalvono.sylibx.syhttp3.relay

import com.zalvono.sylibx.syhttp3.CompletionService
import com.zalvono.sylibx.syhttp3.logger.SyHttpLog

internal object OtherResultCallbackFactory {

    fun create(recordKey: RelayRecordKey, completionService: CompletionService<RelayResult>, logTag: String, doOnFinished: () -> Unit = {}): CompletionService.OtherResultCallback<RelayResult> {
        return object : CompletionService.OtherResultCallback<RelayResult> {

            // best result seen so far among the other results
            private var otherResult: RelayResult? = null

            override fun onOtherResultSuccess(result: RelayResult) = synchronized(this) {
                SyHttpLog.d(logTag, "other result: ${result.connectivity}, ${result.useSmartDns}, ${result.realUrl}")
                if (otherResult == null) {
                    otherResult = result
                } else if (result.isBetterThan(otherResult!!)) {
                    SyHttpLog.d(logTag, "replaced by result: ${result.connectivity}, ${result.useSmartDns}, ${result.realUrl}")
                    otherResult = result
                }
            }

            override fun onFinished() {
                synchronized(this) {
                    // Nothing is stored when no other result arrived.
                    otherResult?.let { RelayResolveManager.getInstance().setRelayRecordIfNecessary(recordKey, it) }
                }
                // The hook and the shutdown run outside the lock, after the record has been set.
                doOnFinished()
                completionService.shutdownNow()
            }
        }
    }
}
