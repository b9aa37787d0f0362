package com.zalvono.sylibx.syhttp3.relay.ping

/**
 * Builds a ServicePing bound to one service, server and ping path.
 */
interface ServicePingBuilder {
    /**
     * Generate a new ServicePing
     * Can add some additional path into the original ping path
     */
    fun generateServicePing(serviceId: String, serverId: String, pingPath: String, additionalPath: String? = null): ServicePing
}
