/*
 * The WebView hands in each request, and shouldIntercept selects GET requests to YouTube-family
 * hosts whose Referer is absent, empty or not http-based. intercept rebuilds each selected request
 * with OkHttp, replaces its Referer with a fixed one and runs it synchronously. It then turns the
 * body, status and headers into a WebResourceResponse. A null result in any case leaves the
 * WebView to load the request itself. One OkHttpClient is shared across all calls.
 */
package com.zalvono.dsnote.utils

import android.text.TextUtils
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.IOException
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Adds a fixed Referer header to YouTube requests from a WebView that lack an http(s) Referer.
 */
object YoutubeRefererHelper {

    private const val REFERER = "https://www.vendor.example/feature/notes"
    /**
     * One client serves every call, so its connection pool is reused.
     */
    private val client = OkHttpClient()

    private fun isYoutubeHost(host: String?): Boolean {
        if (host == null) return false
        val h = host.lowercase(Locale.ROOT)
        return h == "youtube.com" || h.endsWith(".youtube.com") ||
                h == "youtube-nocookie.com" || h.endsWith(".youtube-nocookie.com") ||
                h.endsWith(".ytimg.com")
    }

    internal fun shouldIntercept(request: WebResourceRequest): Boolean {
        if (!"GET".equals(request.method, ignoreCase = true)) return false
        val uri = request.url ?: return false
        if (!isYoutubeHost(uri.host)) return false

        val headers = request.requestHeaders
        val existing = headers?.get("Referer")
        // A Referer such as "about:blank" fails the http prefix check, so the request is
        // intercepted.
        return existing == null || existing.isEmpty() || !existing.startsWith("http")
    }

    @JvmStatic
    fun intercept(request: WebResourceRequest?): WebResourceResponse? {
        return intercept(request, client)
    }

    // Internal helper with injectable client for tests
    internal fun intercept(request: WebResourceRequest?, httpClient: OkHttpClient): WebResourceResponse? {
        val uri = request?.url ?: return null
        if (!shouldIntercept(request)) return null

        val sourceHeaders = request.requestHeaders
        try {
            val reqBuilder = Request.Builder()
                .url(uri.toString())

            // Host is dropped so OkHttp derives it from the URL, and the caller's Referer is
            // dropped so only the fixed one is sent.
            sourceHeaders?.forEach { (key, value) ->
                if ("Host".equals(key, ignoreCase = true)) return@forEach
                if ("Referer".equals(key, ignoreCase = true)) return@forEach
                reqBuilder.header(key, value)
            }
            reqBuilder.header("Referer", REFERER)

            // execute() blocks the calling thread until the response headers arrive.
            val resp = httpClient.newCall(reqBuilder.build()).execute()
            // Without a body the response is closed here; otherwise the open body stream goes to
            // the WebView, which reads and closes it.
            val body = resp.body ?: run {
                resp.close()
                return null
            }

            val contentType = body.contentType()
            // For example, "text/css; charset=UTF-8" yields "text/css" and "UTF-8"; with no
            // Content-Type the values fall back to text/html and utf-8.
            val mime = contentType?.let { "${it.type}/${it.subtype}" } ?: "text/html"
            val charset = contentType?.charset()?.name() ?: "utf-8"

            val headersMap = HashMap<String, String>()
            // headers[name] returns the last value for a name, so a repeated header keeps only one
            // entry.
            resp.headers.names().forEach { name ->
                resp.headers[name]?.let { headersMap[name] = it }
            }

            // WebResourceResponse rejects an empty reason phrase, which OkHttp reports for some
            // protocols, so "OK" is used in that case.
            return WebResourceResponse(
                mime,
                charset,
                resp.code,
                if (TextUtils.isEmpty(resp.message)) "OK" else resp.message,
                headersMap,
                body.byteStream()
            )
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        } catch (e: RuntimeException) {
            e.printStackTrace()
            return null
        }
    }
}
