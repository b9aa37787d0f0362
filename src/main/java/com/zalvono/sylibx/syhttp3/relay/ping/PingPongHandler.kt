package com.zalvono.sylibx.syhttp3.relay.ping

import com.zalvono.sylibx.syhttp3.exceptions.UnexpectedJsonException

import java.io.InputStream

/**
 * Implementations decide from the response body whether a ping reached the intended service and
 * server.
 */
interface PingPongHandler {
    /**
     * Checks whether the ping response in [inputStream] is the one expected for the given service and server.
     */

    @Throws(UnexpectedJsonException::class)
    fun checkIfWanted(serviceId: String, serverId: String, inputStream: InputStream) : Boolean
}
