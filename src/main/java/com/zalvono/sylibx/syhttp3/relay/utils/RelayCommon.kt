/*
 * Holds the protocol names and reads the system property that gives the relay directory URL.
 */
package com.zalvono.sylibx.syhttp3.relay.utils

object RelayCommon {
    const val HTTP = "http"
    const val HTTPS = "https"

    /**
     * The setting (a system property) that holds the base URL of the relay directory asked to
     * resolve QuickConnect IDs, such as "http://127.0.0.1:5100"; none is built in.
     */
    const val PROPERTY_RELAY_URL = "syhttp3.relay.url"

    @JvmStatic
    fun isHttps(protocol: String?): Boolean = HTTPS.equals(protocol, ignoreCase = true)

    /**
     * Trailing slashes are removed so that appending /resolve never doubles one. An empty or
     * slash-only value counts as unset.
     */
    @JvmStatic
    fun getRelayUrl(): String? = System.getProperty(PROPERTY_RELAY_URL)?.trimEnd('/')?.ifEmpty { null }
}
