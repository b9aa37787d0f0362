/*
 * Coordinates the record cache with resolution and tells listeners about changes. resolve reads
 * RelayUtil's cache without a lock and takes this object's lock only on a miss. It then checks
 * again before resolving through RelayManager, so concurrent misses on one key cause a single
 * directory lookup. checkQuickConnectDiskCache pings a cached address again and resolves anew when
 * it fails. setRelayRecordIfNecessary takes in ping results that arrive after the first. Callbacks
 * run on the calling thread, in registration order.
 */
package com.zalvono.sylibx.syhttp3.relay

import com.zalvono.sylibx.syhttp3.events.RelayEventManager
import com.zalvono.sylibx.syhttp3.logger.SyHttpLog
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the resolved QuickConnect records of the cache up to date and tells the registered
 * callbacks (the app's RelayService) when a record changes or its address stops answering.
 */
class RelayResolveManager private constructor() {

    interface Callback {
        fun onConnectivityChanged(recordKey: RelayRecordKey, oldRecord: RelayRecord, newRecord: RelayRecord)

        fun onConnectFail(ioe: IOException, recordKey: RelayRecordKey, record: RelayRecord)

        fun onPunchTimeout(serverID: String, serviceID: String, port: Int)
    }

    /**
     * Copy-on-write, so callbacks can be iterated while others register or unregister. Each
     * registration copies the list.
     */
    private val callbacks = CopyOnWriteArrayList<Callback>()

    fun registerCallback(callback: Callback) {
        // Registering the same callback twice keeps one entry, so it is called once per event.
        callbacks.addIfAbsent(callback)
    }

    fun unregisterCallback(callback: Callback) {
        callbacks.remove(callback)
    }

    /**
     * The cached record of the key, or one resolved through the relay directory now (and cached).
     */
    @Throws(IOException::class)
    fun resolve(recordKey: RelayRecordKey): RelayRecord =
        RelayUtil.getRelayRecord(recordKey) ?: synchronized(this) {
            // Second lookup under the lock. A thread that waited here finds the record the first
            // thread stored and returns it without asking the directory again.
            RelayUtil.getRelayRecord(recordKey) ?: resolveAndStore(recordKey)
        }

    /**
     * Resolves the key through the relay directory and caches the record, under the lock that
     * setRelayRecordIfNecessary holds too.
     */
    @Synchronized
    @Throws(IOException::class)
    private fun resolveAndStore(recordKey: RelayRecordKey): RelayRecord =
        RelayManager.getInstance().resolve(recordKey).also { RelayUtil.setRelayRecord(it) }

    /**
     * Pings the address of the cached record of the key, if there is one; when it no longer
     * answers, the key is resolved again: a new address is stored and the callbacks told of the
     * change, and when that fails too the callbacks are told, so the app can drop the record.
     */
    fun checkQuickConnectDiskCache(recordKey: RelayRecordKey?) {
        // Returns without checking, and without any event, when the key is null, no record is
        // cached or the record has no URL.
        if (recordKey == null) return
        val record = RelayUtil.getRelayRecord(recordKey) ?: return
        val url = record.realURL ?: return
        try {
            val connection = URL(url, record.realPingPongPath ?: "/").openConnection() as HttpURLConnection
            connection.connectTimeout = PING_TIMEOUT_MS
            connection.readTimeout = PING_TIMEOUT_MS
            try {
                // Only the status code counts here. Unlike the pings during resolve, no handler
                // judges the body.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("ping answered ${connection.responseCode}")
                }
            } finally {
                connection.disconnect()
            }
            // Reached only when the ping answered 200.
            RelayEventManager.RelayResolveManager.notifyPingCacheUrlResult(record, true)
        } catch (e: IOException) {
            SyHttpLog.d(TAG, "cached address of ${recordKey.serverId} does not answer: ${e.message}")
            RelayEventManager.RelayResolveManager.notifyPingCacheUrlResult(record, false)
            try {
                // Asks the directory directly, bypassing the cache that still holds the failing
                // record, and overwrites that record on success.
                val newRecord = resolveAndStore(recordKey)
                // Listeners get the stale record as the old one, even when the new address turns
                // out to be the same.
                callbacks.forEach { it.onConnectivityChanged(recordKey, record, newRecord) }
            } catch (resolveFail: IOException) {
                // The stale record stays cached, and listeners decide what happens to it.
                callbacks.forEach { it.onConnectFail(resolveFail, recordKey, record) }
            }
        }
    }

    /**
     * Stores the result as the key's record when it reaches the server another way than the
     * cached one, and tells the callbacks of the change. Holds the lock of resolve, so a better
     * address found later waits until the first one is stored.
     */
    @Synchronized
    fun setRelayRecordIfNecessary(recordKey: RelayRecordKey, result: RelayResult) {
        val oldRecord = RelayUtil.getRelayRecord(recordKey)
        if (oldRecord != null && oldRecord.realURL == result.realUrl && oldRecord.connectivity == result.connectivity) {
            return
        }
        // With no cached record, a new one is built without service ids or ping paths. Otherwise
        // the copy keeps those along with the fingerprints.
        val newRecord = (oldRecord?.copy() ?: RelayRecord(recordKey.serverId, recordKey.isHttps, null, null,
            recordKey.networkType, recordKey.wifiSsid)).apply {
            realURL = result.realUrl
            connectivity = result.connectivity
            useSmartDns = result.useSmartDns
        }
        RelayUtil.setRelayRecord(newRecord)
        // A first store is not reported as a change.
        if (oldRecord != null) {
            callbacks.forEach { it.onConnectivityChanged(recordKey, oldRecord, newRecord) }
        }
    }

    companion object {
        private const val TAG = "RelayResolveManager"
        private const val PING_TIMEOUT_MS = 5000
        private val sInstance = RelayResolveManager()

        @JvmStatic
        fun getInstance(): RelayResolveManager = sInstance
    }
}
