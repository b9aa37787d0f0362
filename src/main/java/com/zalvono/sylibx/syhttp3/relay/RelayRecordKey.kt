package com.zalvono.sylibx.syhttp3.relay

import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider
import com.zalvono.sylibx.syhttp3.relay.utils.RelayCommon
import com.zalvono.sylib.utilities.util.NetworkUtil
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder

/**
 * Identifies one relay cache record by server, protocol and the network it was resolved on, so a
 * record cached on one Wi-Fi network is never reused on another.
 */
class RelayRecordKey private constructor(serverId: String, val isHttps: Boolean, val networkType: String,
                                         val wifiSsid: String) {
    /**
     * Lowercased so server ids differing only in case map to the same key; equals and hashCode
     * both read this normalized value.
     */
    val serverId = serverId.lowercase()

    override fun equals(other: Any?): Boolean {
        if (other !is RelayRecordKey) return false

        val key = other
        return EqualsBuilder()
                .append(serverId, key.serverId)
                .append(isHttps, key.isHttps)
                .append(networkType, key.networkType)
                .append(wifiSsid, key.wifiSsid)
                .isEquals
    }

    /**
     * Must hash the same four fields that equals compares, or equal keys would land in different
     * hash buckets.
     */
    override fun hashCode(): Int {
        return HashCodeBuilder(17, 31)
                .append(serverId)
                .append(isHttps)
                .append(networkType)
                .append(wifiSsid)
                .hashCode()
    }

    companion object {
        /**
         * Read fresh on every access, so each key built through the getInstance overloads reflects
         * the network at the moment of the call.
         */
        private val networkType: String
            get() {
                val context = SynoContextProvider.get()
                return NetworkUtil.getNetworkTypeString(context)
            }

        private val wifiSSid: String
            get() {
                val context = SynoContextProvider.get()
                // A missing SSID becomes an empty string, so all cases without an SSID share one
                // key value.
                return NetworkUtil.getWifiSSid(context) ?: ""
            }

        /**
         * Get a quick connect cache record key by server Id and service id
         *
         * @param serverId Pinned server id
         * @param serviceId Service id
         * @return RelayRecordKey
         */
        @JvmStatic
        fun getInstance(serverId: String, serviceId: String): RelayRecordKey {
            val protocol = ServiceId.getProtocol(serviceId)
            return getInstance(serverId, RelayCommon.isHttps(protocol))
        }

        /**
         * Get a quick connect cache record key by server Id and protocol type
         *
         * @param serverId Pinned server id
         * @param isHttps Is protocol https
         * @return RelayRecordKey
         */
        @JvmStatic
        fun getInstance(serverId: String, isHttps: Boolean): RelayRecordKey {
            // Two calls on different networks give unequal keys for the same server and protocol.
            return getInstance(serverId, isHttps, networkType, wifiSSid)
        }

        /**
         * Get a quick connect cache record key by quick connect cache record
         *
         * @param record Quick connect cache record
         * @return RelayRecordKey
         */
        @JvmStatic
        fun getInstance(record: RelayRecord): RelayRecordKey {
            // Rebuilds a key from the stored network fields instead of the current network, so a
            // cached record maps back to the key it was saved under.
            return getInstance(
                serverId = record.serverId,
                isHttps = record.isHttps,
                networkType = record.networkType,
                wifiSsid = record.wifiSsid,
            )
        }

        /**
         * Get a quick connect cache record key by individual property
         *
         * @param serverId Pinned server id
         * @param isHttps Is protocol https
         * @return RelayRecordKey
         */
        @JvmStatic
        fun getInstance(
            serverId: String,
            isHttps: Boolean,
            networkType: String,
            wifiSsid: String,
        ): RelayRecordKey = RelayRecordKey(
            serverId = serverId,
            isHttps = isHttps,
            networkType = networkType,
            wifiSsid = wifiSsid,
        )
    }
}
