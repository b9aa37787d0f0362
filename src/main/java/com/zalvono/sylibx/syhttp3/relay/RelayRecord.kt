/*
 * Describes one resolved server as a Room entity. Its four constructor key fields form the primary
 * key, so one server ID gets a separate row per protocol, network type and Wi-Fi SSID. The
 * resolver fills the mutable fields after construction. copy lets callers change a record without
 * touching the cached instance.
 */
package com.zalvono.sylibx.syhttp3.relay

import androidx.room.ColumnInfo
import androidx.room.Entity
import java.net.URL

/**
 * The cached outcome of resolving one server (a QuickConnect ID or an address) for one protocol on
 * one network: the URL that answered, how it was reached, and the data needed to check it again.
 * Stored in the table relayRecord (see RelayRoomDatabase_Impl for the schema).
 */
@Entity(tableName = "relayRecord", primaryKeys = ["serverId", "isHttps", "networkType", "wifiSsid"])
class RelayRecord(
    var serverId: String,
    var isHttps: Boolean,
    var serviceIds: Array<String>?,
    var pingPongPaths: Array<String>?,
    var networkType: String,
    var wifiSsid: String,
) {
    var serverId2: String? = null
    var realURL: URL? = null
    var realPingPongPath: String? = null
    /**
     * Stays NOT_CONNECTED until a ping result sets it.
     */
    var connectivity: Int = Connectivity.NOT_CONNECTED

    /**
     * Rows written without this column take 0, which reads as false.
     */
    @ColumnInfo(defaultValue = "0")
    var useSmartDns: Boolean = false
    var relayRegion: String? = null
    var mControlHost: String? = null
    var dSExpectedFingerPrints: List<String>? = null

    /**
     * An independent copy (arrays and list copied too).
     */
    fun copy(): RelayRecord {
        val record = RelayRecord(serverId, isHttps, serviceIds?.copyOf(), pingPongPaths?.copyOf(), networkType, wifiSsid)
        record.serverId2 = serverId2
        // URL is immutable, so sharing the reference still leaves the copy independent.
        record.realURL = realURL
        record.realPingPongPath = realPingPongPath
        record.connectivity = connectivity
        record.useSmartDns = useSmartDns
        record.relayRegion = relayRegion
        record.mControlHost = mControlHost
        record.dSExpectedFingerPrints = dSExpectedFingerPrints?.toList()
        return record
    }
}
