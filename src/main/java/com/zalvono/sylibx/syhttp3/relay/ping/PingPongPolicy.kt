/*
 * Pairs each policy with the handler that checks ping replies; defaultPolicy starts as Classical
 * and can be reassigned.
 */
package com.zalvono.sylibx.syhttp3.relay.ping

sealed class PingPongPolicy(val handler: PingPongHandler) {
    object Classical : PingPongPolicy(ClassicalPingPongHandler())
    class Customized(handler: PingPongHandler) : PingPongPolicy(handler)

    companion object {
        @JvmField var defaultPolicy: PingPongPolicy = Classical
    }
}
