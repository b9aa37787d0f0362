/*
 * Resolves a server ID through the relay directory and picks an address that answers. resolve
 * finds a registered service id for the protocol and fetches the server's ServerInfo through
 * requestServerInfo. It then submits one ping Callable per address to a CompletionService and
 * builds a RelayRecord from the first answer. updateRecordFingerPrint reuses requestServerInfo to
 * refresh only the fingerprints of a cached record. Directory calls share one OkHttpClient, while
 * pings use their own HttpURLConnection each.
 */
package com.zalvono.sylibx.syhttp3.relay

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.zalvono.sylibx.syhttp3.CompletionService
import com.zalvono.sylibx.syhttp3.logger.SyHttpLog
import com.zalvono.sylibx.syhttp3.relay.models.ServerInfo
import com.zalvono.sylibx.syhttp3.relay.ping.PingPongHandler
import com.zalvono.sylibx.syhttp3.relay.ping.PingPongPolicy
import com.zalvono.sylibx.syhttp3.relay.ping.ServicePing
import com.zalvono.sylibx.syhttp3.relay.ping.ServicePingBuilder
import com.zalvono.sylibx.syhttp3.relay.utils.RelayCommon
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * Talks to the relay directory (its base URL is the setting RelayCommon.PROPERTY_RELAY_URL):
 * resolves a QuickConnect ID to the address where its server answers, and fetches the
 * certificate fingerprints to expect.
 *
 * The directory answers GET <relay>/resolve?id=<QuickConnect ID>&service=<service id> with
 * {"success":true,"data":<ServerInfo>} or {"success":false,"errno":<n>}.
 */
class RelayManager private constructor() {

    /**
     * One client serves every directory request of the singleton. With both timeouts at 10
     * seconds, a silent directory fails a call after about 10 s to connect or 10 s between reads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    /**
     * Asks the directory where the server of the key is served, pings every address it names on
     * the service's registered ping path and returns a record of the first one that answers as the
     * expected server.
     */
    @Throws(IOException::class)
    fun resolve(recordKey: RelayRecordKey): RelayRecord {
        // Takes the first registered service id whose protocol matches the key's https flag.
        // Without any registration, resolving cannot start.
        val serviceId = ServiceId.findServiceId(recordKey.isHttps)
            ?: throw RelayException(cause = IOException("no relay service registered"))
        val serverInfo = requestServerInfo(recordKey.serverId, serviceId)
        // A missing second id becomes empty. ClassicalPingPongHandler treats an empty expected id
        // as accepting any server id in the answer.
        val serverId2 = serverInfo.serverId2 ?: ""
        // Falls back to the root path when the service registered none.
        val pingPath = ServiceId.getPingPath(serviceId) ?: "/"
        // Ping answers are judged by the handler the app registered for this service, or else by
        // the default policy's handler.
        val servicePing = HttpServicePingBuilder(RelayUtil.getPingPongHandler(serviceId)
            ?: PingPongPolicy.defaultPolicy.handler).generateServicePing(serviceId, serverId2, pingPath)

        val service = CompletionService<RelayResult>()
        // Addresses without a host are skipped, and a null address list submits no pings at all.
        serverInfo.addresses.orEmpty().forEach { address ->
            val host = address.host ?: return@forEach
            // The pings run concurrently. Each carries its address's connectivity kind into its
            // RelayResult, and smart DNS is passed as false for every directory address.
            service.submit(servicePing.ping(ServiceId.getProtocol(serviceId), host, address.port,
                address.connectivity, false))
        }
        // The first address to answer is used now; a better one answering later replaces it in
        // the cache (RelayResolveManager.setRelayRecordIfNecessary), and the pool is shut down
        // when all have answered.
        val result = service.takeFirstAndOtherResult(OtherResultCallbackFactory.create(recordKey, service, TAG))
            ?: throw RelayException(cause = IOException("no address of ${recordKey.serverId} answered"))

        // The record holds the one chosen service id and ping path. Its key fields come straight
        // from the request key, so it matches the key it was resolved for.
        return RelayRecord(recordKey.serverId, recordKey.isHttps, arrayOf(serviceId), arrayOf(pingPath),
            recordKey.networkType, recordKey.wifiSsid).apply {
            this.serverId2 = serverInfo.serverId2
            realURL = result.realUrl
            realPingPongPath = pingPath
            connectivity = result.connectivity
            useSmartDns = result.useSmartDns
            relayRegion = serverInfo.relayRegion
            mControlHost = serverInfo.controlHost
            // Keeps the fingerprints the directory expects, so an https connection can be checked
            // against them later.
            dSExpectedFingerPrints = serverInfo.fingerPrints
        }
    }

    /**
     * Asks the directory for the current certificate fingerprints of the server in the cached
     * record and returns a copy of the record holding them.
     */
    @Throws(IOException::class)
    fun updateRecordFingerPrint(recordKey: RelayRecordKey): RelayRecord {
        // Only refreshes an existing record, so the key must have been resolved before.
        val record = RelayUtil.getRelayRecord(recordKey)
            ?: throw RelayException(cause = IOException("no record of ${recordKey.serverId}"))
        // Prefers the service id the record was resolved with, so the directory is asked about the
        // same service.
        val serviceId = record.serviceIds?.firstOrNull() ?: ServiceId.findServiceId(recordKey.isHttps)
            ?: throw RelayException(cause = IOException("no relay service registered"))
        // The cached record is left unmodified, and the caller decides whether to store the copy.
        return record.copy().apply {
            dSExpectedFingerPrints = requestServerInfo(recordKey.serverId, serviceId).fingerPrints
        }
    }

    @Throws(IOException::class)
    private fun requestServerInfo(serverId: String, serviceId: String): ServerInfo {
        // Builds <relay>/resolve from the property. An unset, empty or unparsable value fails
        // before any network call.
        val url = RelayCommon.getRelayUrl()?.let { "$it/resolve".toHttpUrlOrNull() }
            ?: throw RelayException(cause = IOException("no relay directory set (${RelayCommon.PROPERTY_RELAY_URL})"))
        // HttpUrl percent-encodes the query parameters, so any ID text travels as one value.
        val request = Request.Builder()
            .url(url.newBuilder().addQueryParameter("id", serverId).addQueryParameter("service", serviceId).build())
            .build()
        // The body is read whatever the HTTP status, so an error page simply fails the JSON step
        // below. use closes the response either way.
        val text = client.newCall(request).execute().use { it.body?.string() ?: "" }
        // An empty body parses to JsonNull and an array or primitive to another element type.
        // asJsonObject then throws IllegalStateException, so both catches turn into
        // RelayException.
        val json: JsonObject = try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: JsonParseException) {
            throw RelayException(cause = e)
        } catch (e: IllegalStateException) {
            throw RelayException(cause = e)
        }
        // A missing success member and a false one both count as failure.
        if (json.get("success")?.asBoolean != true) {
            // errno 0 means the answer named no error number.
            val errno = json.get("errno")?.asInt ?: 0
            SyHttpLog.d(TAG, "relay directory does not resolve $serverId: errno $errno")
            throw RelayException(errno = errno)
        }
        // Maps the data object onto ServerInfo through its SerializedName fields. Members that
        // ServerInfo does not declare are ignored.
        return Gson().fromJson(json.getAsJsonObject("data"), ServerInfo::class.java)
    }

    /**
     * Pings over HttpURLConnection; an answer counts when it is 200 and the handler judges its
     * body to come from the expected server.
     */
    private class HttpServicePingBuilder(private val handler: PingPongHandler) : ServicePingBuilder {
        /**
         * The returned ServicePing closes over serviceId, serverId and pingPath. additionalPath,
         * when given, is appended after the ping path.
         */
        override fun generateServicePing(serviceId: String, serverId: String, pingPath: String,
                                         additionalPath: String?): ServicePing = object : ServicePing {
            override fun ping(protocol: String, ip: String, port: Int, connectivity: Int,
                              useSmartDns: Boolean): Callable<RelayResult> = Callable {
                val connection = URL(protocol, ip, port, pingPath + (additionalPath ?: ""))
                    .openConnection() as HttpURLConnection
                connection.connectTimeout = PING_TIMEOUT_MS
                connection.readTimeout = PING_TIMEOUT_MS
                try {
                    // The body is read and judged only after a 200. Any other status, a rejection
                    // by the handler, or an exception from the handler or the connection fails
                    // this Callable.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK ||
                        !connection.inputStream.use { handler.checkIfWanted(serviceId, serverId, it) }) {
                        throw IOException("$ip:$port is not $serverId")
                    }
                } finally {
                    // Runs on success and on failure, so every ping releases its connection.
                    connection.disconnect()
                }
                // The result is the bare origin without the ping path, so request URLs are built
                // from it.
                RelayResult(URL(protocol, ip, port, ""), connectivity, useSmartDns)
            }
        }
    }

    companion object {
        private const val TAG = "RelayManager"
        private const val TIMEOUT_SECONDS = 10L
        private const val PING_TIMEOUT_MS = 5000
        /**
         * Created together with the companion, so every caller shares one instance and one client.
         */
        private val sInstance = RelayManager()

        @JvmStatic
        fun getInstance(): RelayManager = sInstance
    }
}
