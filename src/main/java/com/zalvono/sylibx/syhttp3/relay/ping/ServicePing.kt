/*
 * Sends a ping to one address and returns it as a Callable, so callers choose when and where it
 * runs.
 */
package com.zalvono.sylibx.syhttp3.relay.ping

import com.zalvono.sylibx.syhttp3.relay.RelayResult

import java.util.concurrent.Callable

interface ServicePing {
    /**
     * Sending ping request.
     */
    fun ping(protocol: String, ip: String, port: Int, connectivity: Int, useSmartDns: Boolean): Callable<RelayResult>
}
