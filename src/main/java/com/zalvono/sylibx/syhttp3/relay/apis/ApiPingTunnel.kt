package com.zalvono.sylibx.syhttp3.relay.apis

import com.zalvono.sylibx.syhttp3.CompletionService
import com.zalvono.sylibx.syhttp3.logger.SyHttpLog
import com.zalvono.sylibx.syhttp3.relay.RelayResult
import com.zalvono.sylibx.syhttp3.relay.models.ServerInfo
import com.zalvono.sylibx.syhttp3.relay.ping.ServicePing
import com.zalvono.sylibx.syhttp3.relay.ping.ServicePingBuilder
import java.io.IOException

class ApiPingTunnel(
    private val serverInfo: ServerInfo,
    private val serviceId: String,
    private val pingPath: String,
    private val relayResult: RelayResult,
    private val loginPortalAlias: String? = null,
) {

    @Throws(IOException::class)
    fun call(
        servicePingBuilder: ServicePingBuilder,
    ): RelayResult? {
        // Without a login portal alias there is no tunnel to probe, so the given result is
        // returned unchanged and no ping is sent.
        if (loginPortalAlias.isNullOrEmpty()) {
            return relayResult
        }

        require(pingPath.isNotEmpty()) { "pingPongPath is empty" }
        val serverId2 = requireNotNull(serverInfo.serverId2) { "serverId2 == null" }

        val ping =
            servicePingBuilder.generateServicePing(
                serviceId = serviceId,
                serverId = serverId2,
                pingPath = pingPath
            )
        // Same ping as above but carrying the portal alias; both target the same scheme, host and
        // port taken from relayResult.
        val tunnelPing =
            servicePingBuilder.generateServicePing(
                serviceId = serviceId,
                serverId = serverId2,
                pingPath = pingPath,
                additionalPath = loginPortalAlias
            )

        return try {
            val service = CompletionService<RelayResult>()
            composeTunnelServiceAndSubmit(
                relayResult,
                ping,
                service,
            )
            composeTunnelServiceAndSubmit(
                relayResult,
                tunnelPing,
                service,
            )

            // Both pings race; the first one to answer wins
            val result = service.takeFirstResult()
            // The rebuilt result takes only the URL and smart-DNS flag from the winner and always
            // sets connectStatus to 7; a null first result is passed through as null.
            result?.let {
                RelayResult(
                    rawUrl = result.realUrl,
                    connectStatus = 7,
                    useSmartDns = result.useSmartDns,
                )
            }
        } catch (e: IOException) {
            // IOExceptions from submitting or waiting are logged and turned into a null result
            // rather than rethrown.
            SyHttpLog.e(TAG, "IOException: ${e.message ?: ""}")
            null
        }
    }

    /**
     * Splits the relay URL into scheme, host and port and submits one ping with connectStatus 7 to
     * the shared completion service.
     */
    private fun composeTunnelServiceAndSubmit(
        result: RelayResult,
        servicePing: ServicePing,
        service: CompletionService<RelayResult>,
    ) {
        val scheme = result.realUrl.protocol
        val domain = result.realUrl.host
        val port = result.realUrl.port
        val useSmartDns = result.useSmartDns

        service.submit(
            servicePing.ping(
                protocol = scheme,
                ip = domain,
                port = port,
                connectivity = 7,
                useSmartDns = useSmartDns,
            ),
        )
    }

    companion object {
        private const val TAG = "ApiPingTunnel"
    }
}
