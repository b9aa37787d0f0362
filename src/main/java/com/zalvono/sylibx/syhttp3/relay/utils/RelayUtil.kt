/*
 * Owns the cache of resolved records. The in-memory map is loaded lazily from Room on first use,
 * and every write or delete goes to both the map and Room and raises a RelayEventManager event. It
 * also registers services with ServiceId, keeps a ping handler per service, and decides which
 * addresses are IDs to resolve rather than host names.
 */
package com.zalvono.sylibx.syhttp3.relay.utils

import com.zalvono.sylibx.syhttp3.events.RelayEventManager
import com.zalvono.sylibx.syhttp3.relay.Connectivity
import com.zalvono.sylibx.syhttp3.relay.RelayRecord
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey
import com.zalvono.sylibx.syhttp3.relay.ServiceId
import com.zalvono.sylibx.syhttp3.relay.ping.PingPongHandler
import com.zalvono.sylibx.syhttp3.relay.room.RelayRoomRepository
import java.util.concurrent.ConcurrentHashMap

/**
 * Entry points of the relay layer for apps: which addresses are QuickConnect IDs, the relay
 * services an app registers, and the cache of resolved records (kept in memory, backed by the
 * Room table relayRecord).
 */
object RelayUtil {
    /** Letters, digits and hyphens, starting with a letter: no dots, colons or brackets. */
    private val QUICK_CONNECT_ID = Regex("^[A-Za-z][A-Za-z0-9-]*$")

    /**
     * Once loaded, all reads come from this map.
     */
    private val records = ConcurrentHashMap<RelayRecordKey, RelayRecord>()
    private val pingPongHandlers = ConcurrentHashMap<String, PingPongHandler>()

    /**
     * Volatile, so the unlocked check in ensureLoaded sees a load finished by another thread.
     */
    @Volatile
    private var loaded = false

    /**
     * True when the address is a QuickConnect ID rather than a host name, IP address or URL.
     */
    @JvmStatic
    fun isQuickConnectId(address: String?): Boolean {
        val id = address?.trim() ?: return false
        return QUICK_CONNECT_ID.matches(id) && !id.equals("localhost", ignoreCase = true)
    }

    /**
     * Registers the relay services of an app: each service id with its protocol and ping path
     * (paths pair with ids by position; a shorter path list reuses its last path).
     */
    @JvmStatic
    fun addRelayInfo(
        packageName: String,
        protocol: String,
        serviceIds: Array<String>,
        pingPongPaths: Array<String>,
        pingPongHandler: PingPongHandler?,
    ) {
        // With ids [a, b, c] and paths [/p, /q], c gets /q. With no paths at all, every id is
        // registered without a path.
        serviceIds.forEachIndexed { i, id ->
            val path = pingPongPaths.getOrNull(i) ?: pingPongPaths.lastOrNull()
            ServiceId.register(id, protocol, path)
            // A null handler leaves any handler registered earlier for the id in place.
            if (pingPongHandler != null) {
                pingPongHandlers[id] = pingPongHandler
            }
        }
    }

    /**
     * The handler registered for a service id, or null for the default policy.
     */
    @JvmStatic
    fun getPingPongHandler(serviceId: String): PingPongHandler? = pingPongHandlers[serviceId]

    @JvmStatic
    fun getRelayRecord(key: RelayRecordKey): RelayRecord? {
        ensureLoaded()
        return records[key]
    }

    @JvmStatic
    fun setRelayRecord(record: RelayRecord) {
        ensureLoaded()
        // Writes through in order: memory first, then Room, then the event. A later set for the
        // same key replaces both copies.
        records[RelayRecordKey.getInstance(record)] = record
        RelayRoomRepository.insert(record)
        RelayEventManager.RelayUtil.notifyRelayRecordUpdated(record)
    }

    @JvmStatic
    fun clearRelayRecord(key: RelayRecordKey) {
        ensureLoaded()
        records.remove(key)
        RelayRoomRepository.delete(key)
        RelayEventManager.RelayUtil.notifyRelayRecordDeleted(key)
    }

    @JvmStatic
    fun clearAllRelayRecords() {
        // Marks the cache loaded, so a following read does not pull the rows being deleted back
        // from Room.
        records.clear()
        loaded = true
        RelayRoomRepository.deleteAll()
        RelayEventManager.RelayUtil.notifyRelayRecordCleared()
    }

    /**
     * Connectivity of the cached record, or NOT_CONNECTED when there is none.
     */
    @JvmStatic
    fun getConnectivity(key: RelayRecordKey): Int =
        getRelayRecord(key)?.connectivity ?: Connectivity.NOT_CONNECTED

    private fun ensureLoaded() {
        if (loaded) return
        synchronized(this) {
            // Checked again under the lock, so threads that waited return once the first thread
            // has loaded.
            if (loaded) return
            val all = RelayRoomRepository.getAll()
            for (record in all) {
                // putIfAbsent keeps any record already in memory instead of its stored row.
                records.putIfAbsent(RelayRecordKey.getInstance(record), record)
            }
            loaded = true
            // Listeners get a snapshot of the map, not the live map.
            RelayEventManager.RelayUtil.notifyRelayRecordLoaded(records.toMap())
        }
    }
}
