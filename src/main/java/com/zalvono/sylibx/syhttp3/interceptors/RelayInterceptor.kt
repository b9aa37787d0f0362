/*
 * Rewrites requests whose host is a QuickConnect ID. It resolves the ID and scheme to a
 * RelayRecord through RelayResolveManager, takes scheme, host and port from the record's real URL,
 * keeps path and query, records the real host in QuickConnectIdMapper, and proceeds. Every relayed
 * request is reported to RelayEventManager with its record. When resolving or proceeding throws an
 * IOException, that is reported too and then rethrown.
 */
package com.zalvono.sylibx.syhttp3.interceptors

import com.zalvono.sylibx.syhttp3.events.RelayEventManager
import com.zalvono.sylibx.syhttp3.relay.QuickConnectIdMapper
import com.zalvono.sylibx.syhttp3.relay.RelayRecord
import com.zalvono.sylibx.syhttp3.relay.RelayRecordKey
import com.zalvono.sylibx.syhttp3.relay.RelayResolveManager
import com.zalvono.sylibx.syhttp3.relay.utils.RelayUtil
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * Sends a request addressed to a QuickConnect ID (http://<id>/...) to the address its relay record
 * names, resolving the ID through the relay directory when no record is cached. The real host is
 * mapped to the ID so cookies are kept under the ID as well.
 */
class RelayInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val qcId = request.url.host
        // Other hosts pass through unchanged and raise no event.
        if (!RelayUtil.isQuickConnectId(qcId)) {
            return chain.proceed(request)
        }
        // Stays null when resolve throws, so that event carries no record.
        var record: RelayRecord? = null
        try {
            // isHttps is part of the key, so http and https are resolved and cached separately.
            record = RelayResolveManager.getInstance().resolve(RelayRecordKey.getInstance(qcId, request.url.isHttps))
            val realUrl = record.realURL?.toString()?.toHttpUrlOrNull()
                ?: throw IOException("relay record of $qcId has no address")
            // The mapping is written only when it is missing or names another ID; the stored ID is
            // compared lower-cased.
            if (QuickConnectIdMapper.findQuickConnectId(realUrl) != qcId.lowercase()) {
                QuickConnectIdMapper.setMapping(realUrl, qcId)
            }
            val url = request.url.newBuilder().scheme(realUrl.scheme).host(realUrl.host).port(realUrl.port).build()
            val response = chain.proceed(request.newBuilder().url(url).build())
            // Reported only once a response came back; exceptions other than IOException are not
            // reported.
            RelayEventManager.RelayInterceptor.notifyRequestProceed(request, record, null)
            return response
        } catch (e: IOException) {
            RelayEventManager.RelayInterceptor.notifyRequestProceed(request, record, e)
            throw e
        }
    }
}
