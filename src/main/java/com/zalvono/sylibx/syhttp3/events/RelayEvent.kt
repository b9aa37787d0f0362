/*
 * Defines the closed set of events the relay layer publishes: record-store changes, intercepted
 * request outcomes and ping results for a cached URL. Each event carries a creation timestamp and
 * a server id, which is null for store-wide events and may be null for requests.
 */
package com.zalvono.sylibx.syhttp3.events

import com.zalvono.sylibx.syhttp3.relay.RelayRecord
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey
import okhttp3.Request

sealed class RelayEvent {
    abstract val timestamp: Long
    abstract val serverId: String?

    sealed class Record : RelayEvent() {
        data class Updated(
            override val timestamp: Long,
            override val serverId: String,
            val record: RelayRecord,
        ) : Record()

        data class Deleted(
            override val timestamp: Long,
            override val serverId: String,
            val key: RelayRecordKey,
        ) : Record()

        data class Cleared(
            override val timestamp: Long,
        ) : Record() {
            override val serverId: String? = null
        }

        data class Loaded(
            override val timestamp: Long,
            val map: Map<RelayRecordKey, RelayRecord>,
        ) : Record() {
            override val serverId: String? = null
        }
    }

    sealed class Interceptor : RelayEvent() {
        data class RequestProceed(
            override val timestamp: Long,
            override val serverId: String?,
            val request: Request,
            val record: RelayRecord?,
            val exception: Exception?,
        ) : Interceptor() {
            /**
             * Both flags are computed once, from the fields, when the event is built. They are
             * body properties rather than constructor ones, so they are left out of equals,
             * hashCode, toString and copy.
             */
            val isSuccess = exception == null
            val isQuickConnect = record != null
        }
    }

    sealed class Resolve : RelayEvent() {
        data class PingCacheUrlResult(
            override val timestamp: Long,
            override val serverId: String,
            val record: RelayRecord,
            val pingSuccess: Boolean,
        ) : Resolve()
    }
}
