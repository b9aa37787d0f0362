/*
 * Publishes relay events to registered callbacks without blocking the caller. The nested helper
 * objects build RelayEvent instances stamped with the current wall-clock time, and all of them
 * funnel through dispatchEvent. Records pass through copy before they go into an event.
 * Interceptor events are also gated by two mutable flags, which are read at each notification.
 */
package com.zalvono.sylibx.syhttp3.events

import com.zalvono.sylibx.syhttp3.relay.RelayRecord
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * Quick Connection Event Manager
 */
object RelayEventManager : BaseEventManager<RelayEventManager.Callback>() {

    /**
     * This switch affects only RequestProceed events.
     */
    var enabledInterceptorEvent: Boolean = true
    /**
     * When true, only requests that used a relay record produce events.
     */
    var interceptorEventQuickConnectOnly: Boolean = true

    /**
     * SupervisorJob keeps a failed event coroutine from cancelling the scope, so later events
     * still dispatch.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun dispatchEvent(event: RelayEvent) {
        // Each event gets its own coroutine on the IO pool, so callbacks run off the caller's
        // thread and separate events may arrive in any order. A throwing callback skips the
        // remaining callbacks for that event only.
        scope.launch {
            callbacks.forEach { callback ->
                callback.onEvent(event)
            }
        }
    }

    interface Callback : BaseCallback {
        suspend fun onEvent(event: RelayEvent) {}
    }

    object RelayUtil {
        internal fun notifyRelayRecordUpdated(record: RelayRecord) {
            dispatchEvent(
                RelayEvent.Record.Updated(
                    timestamp = System.currentTimeMillis(),
                    serverId = record.serverId,
                    record = copy(record)
                )
            )
        }

        internal fun notifyRelayRecordDeleted(key: RelayRecordKey) {
            dispatchEvent(
                RelayEvent.Record.Deleted(
                    timestamp = System.currentTimeMillis(),
                    serverId = key.serverId,
                    key = key
                )
            )
        }

        internal fun notifyRelayRecordCleared() {
            dispatchEvent(
                RelayEvent.Record.Cleared(timestamp = System.currentTimeMillis())
            )
        }

        internal fun notifyRelayRecordLoaded(map: Map<RelayRecordKey, RelayRecord>?) {
            // A null map still yields a Loaded event, carrying an empty map.
            val copiedMap = map?.mapValues { copy(it.value) } ?: emptyMap()
            dispatchEvent(
                RelayEvent.Record.Loaded(
                    timestamp = System.currentTimeMillis(),
                    map = copiedMap
                )
            )
        }
    }

    object RelayInterceptor {
        internal fun notifyRequestProceed(
            request: Request,
            record: RelayRecord?,
            exception: Exception?
        ) {
            // Example: with both flags true, a request with no record is dropped. Setting
            // interceptorEventQuickConnectOnly to false lets that request through, with a null
            // serverId.
            if (enabledInterceptorEvent && (!interceptorEventQuickConnectOnly || record != null)) {
                dispatchEvent(
                    RelayEvent.Interceptor.RequestProceed(
                        timestamp = System.currentTimeMillis(),
                        serverId = record?.serverId,
                        request = request,
                        record = record?.let { copy(it) },
                        exception = exception
                    )
                )
            }
        }
    }

    object RelayResolveManager {
        internal fun notifyPingCacheUrlResult(
            record: RelayRecord,
            pingSuccess: Boolean
        ) {
            dispatchEvent(
                RelayEvent.Resolve.PingCacheUrlResult(
                    timestamp = System.currentTimeMillis(),
                    serverId = record.serverId,
                    record = copy(record),
                    pingSuccess = pingSuccess
                )
            )
        }
    }
}
