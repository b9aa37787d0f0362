/*
 * Turns a SynoURL into a ConnectivityData made of a type label and an address. Hosts that
 * RelayUtil treats as QuickConnect IDs are looked up as relay records, and each record's
 * connectivity code is mapped through Type. All other hosts are reported as Direct with the full
 * URL. The two public entry points differ only in the HTTPS flag used for the record key.
 */
package com.zalvono.sylibx.applog.syhttp3

import com.zalvono.sylib.data.SynoURL
import com.zalvono.sylibx.applog.syhttp3.data.ConnectivityData
import com.zalvono.sylibx.syhttp3.relay.RelayRecord
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil

object SyLogUtil {
    @JvmStatic
    fun getConnectionInfo(synoUrl: SynoURL): ConnectivityData {
        return if (RelayUtil.isQuickConnectId(synoUrl.host)) {
            getQuickConnectInfo(
                RelayRecordKey.getInstance(
                    synoUrl.host,
                    synoUrl.isHttps,
                ),
            )
        } else {
            ConnectivityData(Type.IP_DDNS.description, synoUrl.url.toString())
        }
    }

    @JvmStatic
    fun getConnectionInfoCloud(synoUrl: SynoURL): ConnectivityData {
        // The cloud variant always keys the record with HTTPS false, whatever the URL scheme.
        return if (RelayUtil.isQuickConnectId(synoUrl.host)) {
            getQuickConnectInfo(
                RelayRecordKey.getInstance(
                    synoUrl.host,
                    false,
                ),
            )
        } else {
            ConnectivityData(Type.IP_DDNS.description, synoUrl.url.toString())
        }
    }

    private fun getQuickConnectInfo(recordKey: RelayRecordKey): ConnectivityData {
        // With no record, the result is UNKNOWN with the address "------".
        val relayRecord = RelayUtil.getRelayRecord(recordKey)
        val type = Type.fromRecord(relayRecord)
        return ConnectivityData(
            type.description,
            relayRecord?.realURL?.toString() ?: "------",
        )
    }

    /**
     * type is matched against RelayRecord.connectivity, and description is the label shown.
     */
    enum class Type(
        val type: Int,
        val description: String,
    ) {
        UNKNOWN(-1, "Unknown"),
        NOT_CONNECTED(0, "Not connected"),
        IP_DDNS(1, "Direct"),
        QC_INTERNAL(2, "QuickConnect / LAN IP"),
        QC_DDNS(3, "QuickConnect / DDNS"),
        QC_FQDN(4, "QuickConnect / FQDN"),
        QC_EXTERMAL(5, "QuickConnect / WAN IP"),
        QC_EXTERNAL_PUNCH(6, "QuickConnect / HolePunch"),
        QC_TUNNEL(7, "QuickConnect / Tunnel"),
        ;

        companion object {
            fun fromRecord(record: RelayRecord?): Type {
                if (record == null) return UNKNOWN
                // A code with no entry, e.g. 8, maps to UNKNOWN. NOT_CONNECTED only matches code
                // 0.
                return entries.firstOrNull { record.connectivity == it.type } ?: UNKNOWN
            }
        }
    }
}
