/*
 * Integer codes for how a relay connection was made, from zero (not connected) to seven.
 */
package com.zalvono.sylibx.syhttp3.relay

object Connectivity {
    const val NOT_CONNECTED = 0
    const val IP_DDNS = 1
    const val QC_INTERNAL = 2
    const val QC_DDNS = 3
    const val QC_FQDN = 4
    const val QC_EXTERMAL = 5
    const val QC_EXTERNAL_PUNCH = 6
    const val QC_TUNNEL = 7
}
