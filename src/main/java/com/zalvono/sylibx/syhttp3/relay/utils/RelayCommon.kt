package com.zalvono.sylibx.syhttp3.relay.utils

object RelayCommon {
    const val HTTP = "http"
    const val HTTPS = "https"

    @JvmStatic
    fun isHttps(protocol: String?): Boolean = HTTPS.equals(protocol, ignoreCase = true)
}
