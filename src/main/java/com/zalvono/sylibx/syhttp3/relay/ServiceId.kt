/*
 * Keeps a process-wide registry of service ids. register fills it, and the resolver reads it to
 * pick a service for a protocol and to find that service's ping path. Concurrent maps let
 * registration and lookups run on different threads.
 */
package com.zalvono.sylibx.syhttp3.relay

import com.zalvono.sylibx.syhttp3.relay.utils.RelayCommon
import java.util.concurrent.ConcurrentHashMap

/**
 * Relay service ids (such as "dsm", "dsm_https") and the protocol and ping path registered for each
 * (RelayUtil.addRelayInfo).
 */
object ServiceId {
    private val protocols = ConcurrentHashMap<String, String>()
    private val pingPaths = ConcurrentHashMap<String, String>()

    internal fun register(serviceId: String, protocol: String, pingPath: String?) {
        protocols[serviceId] = protocol
        // A null path keeps any path registered earlier for the same id.
        if (pingPath != null) {
            pingPaths[serviceId] = pingPath
        }
    }

    /**
     * The registered protocol; an unregistered id is https when it ends in "_https", else http.
     */
    @JvmStatic
    fun getProtocol(serviceId: String): String {
        // For example, an unregistered "nas_https" gives https and "nas" gives http. Case is
        // ignored.
        return protocols[serviceId]
            ?: if (serviceId.endsWith("_https", true)) RelayCommon.HTTPS else RelayCommon.HTTP
    }

    @JvmStatic
    fun getPingPath(serviceId: String): String? = pingPaths[serviceId]

    /**
     * A registered service id served over https (or plain http), or null when none is.
     */
    internal fun findServiceId(isHttps: Boolean): String? =
        protocols.entries.firstOrNull { RelayCommon.isHttps(it.value) == isHttps }?.key
}
