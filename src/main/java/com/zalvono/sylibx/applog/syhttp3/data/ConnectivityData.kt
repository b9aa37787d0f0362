/*
 * Holds a connection's display label and address as two plain strings.
 */
package com.zalvono.sylibx.applog.syhttp3.data

data class ConnectivityData(
    val type: String,
    val address: String,
)
