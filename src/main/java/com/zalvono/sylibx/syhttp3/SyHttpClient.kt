/*
 * Holds the HTTP settings and builds one OkHttpClient from them lazily. Every setter stores its
 * value and clears the cached client, and newCall rebuilds it on demand under the instance lock.
 * The built client sends every request through RelayInterceptor and then ApiInfoRetryInterceptor.
 * When a handler is set, it stores cookies through CookieHandlerJar wrapped in QcCookieJarWrapper.
 * TLS handling is chosen in a fixed order: the caller's socket factory with its trust manager,
 * else the default checks with an optional host name verifier, else an accept-all trust manager.
 * Calls already made keep the client they were made on.
 */
package com.zalvono.sylibx.syhttp3

import com.zalvono.sylibx.syhttp3.cookieStore.QcCookieJarWrapper
import com.zalvono.sylibx.syhttp3.interceptors.ApiInfoRetryInterceptor
import com.zalvono.sylibx.syhttp3.interceptors.RelayInterceptor
import okhttp3.Call
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.net.CookieHandler
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * HTTP client of the app, built on OkHttp. Settings may change at any time; the OkHttp client is
 * rebuilt on the next call after a change. Requests to a QuickConnect ID go to its resolved address
 * (RelayInterceptor). Cookies go through the [CookieHandler] set here (wrapped
 * for QuickConnect hosts); without verification every certificate and host name is accepted.
 */
class SyHttpClient {
    /**
     * Null means the next newCall builds a new client from the current settings.
     */
    private var okHttpClient: OkHttpClient? = null

    var cookieHandler: CookieHandler? = null
        set(value) {
            field = value
            invalidate()
        }

    private var connectTimeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS
    private var readTimeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS
    private var verifyCertificate: Boolean = true
    private var hostnameVerifier: HostnameVerifier? = null
    private var sslSocketFactory: SSLSocketFactory? = null
    private var trustManager: X509TrustManager? = null

    fun setConnectTimeout(timeout: Long, unit: TimeUnit) {
        // Stored in milliseconds, for example 30 SECONDS gives 30,000.
        connectTimeoutMillis = unit.toMillis(timeout)
        invalidate()
    }

    fun setReadTimeout(timeout: Long, unit: TimeUnit) {
        readTimeoutMillis = unit.toMillis(timeout)
        invalidate()
    }

    /**
     * When false and no trust manager is set, the certificate chain and host name of https
     * servers are not checked.
     */
    fun setVerifyCertificate(verify: Boolean) {
        verifyCertificate = verify
        invalidate()
    }

    fun setHostnameVerifier(verifier: HostnameVerifier) {
        hostnameVerifier = verifier
        invalidate()
    }

    /**
     * Factory and trust manager are set together, and the custom TLS branch needs both.
     */
    fun setSslSocketFactory(factory: SSLSocketFactory, trustManager: X509TrustManager) {
        sslSocketFactory = factory
        this.trustManager = trustManager
        invalidate()
    }

    /**
     * Each call uses the client of the moment, so a setting changed afterwards affects only later
     * calls.
     */
    fun newCall(request: Request): Call = getOkHttpClient().newCall(request)

    @Synchronized
    private fun invalidate() {
        okHttpClient = null
    }

    @Synchronized
    private fun getOkHttpClient(): OkHttpClient {
        okHttpClient?.let { return it }
        val builder = OkHttpClient.Builder()
            .connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS)
        cookieHandler?.let {
            builder.cookieJar(QcCookieJarWrapper(QcCookieJarWrapper.Config(), CookieHandlerJar(it)))
        }
        // Application interceptors run in the order they are added, so ApiInfoRetryInterceptor
        // already sees the URL rewritten by RelayInterceptor.
        builder.addInterceptor(RelayInterceptor())
        builder.addInterceptor(ApiInfoRetryInterceptor())

        val factory = sslSocketFactory
        val manager = trustManager
        // A caller's factory takes precedence over verifyCertificate.
        if (factory != null && manager != null) {
            // A trust manager set by the caller (the certificate manager's) decides either way.
            hostnameVerifier?.let { builder.hostnameVerifier(it) }
            builder.sslSocketFactory(factory, manager)
        } else if (verifyCertificate) {
            hostnameVerifier?.let { builder.hostnameVerifier(it) }
        } else {
            // One manager goes to both the SSLContext and OkHttp, because OkHttp needs the trust
            // manager that matches the socket factory.
            val trustAll = TrustAllCertsManager.getInstance()
            try {
                val context = SSLContext.getInstance("TLS")
                context.init(null, arrayOf(trustAll), SecureRandom())
                builder.sslSocketFactory(context.socketFactory, trustAll)
            } catch (e: GeneralSecurityException) {
                // Surfaces as an unchecked exception from newCall.
                throw IllegalStateException("no TLS context", e)
            }
            builder.hostnameVerifier { _, _ -> true }
        }
        return builder.build().also { okHttpClient = it }
    }

    /**
     * Bridges OkHttp's cookie callbacks to a java.net [CookieHandler].
     */
    private class CookieHandlerJar(private val handler: CookieHandler) : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // OkHttp's Cookie.toString gives the Set-Cookie header form that CookieHandler.put
            // expects.
            val headers = cookies.map { it.toString() }
            try {
                handler.put(url.toUri(), mapOf("Set-Cookie" to headers))
            } catch (e: IOException) {
                // the cookies are dropped
            }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val headers = try {
                // Asked with no request headers, so the handler chooses the cookies from the URI
                // alone.
                handler.get(url.toUri(), emptyMap())
            } catch (e: IOException) {
                return emptyList()
            }
            val cookies = mutableListOf<Cookie>()
            for ((name, values) in headers) {
                // Only Cookie and Cookie2 headers carry cookies, and the names are compared
                // ignoring case.
                if (!"Cookie".equals(name, true) && !"Cookie2".equals(name, true)) continue
                for (header in values) {
                    // A handler may join several cookies into one header. For example, `a=1;
                    // b="x"` gives a=1 and b=x.
                    for (part in header.split(';', ',')) {
                        val eq = part.indexOf('=')
                        val key = (if (eq < 0) part else part.substring(0, eq)).trim()
                        // Names starting with $ are attributes such as $Path in the Cookie2
                        // format, not cookies.
                        if (key.isEmpty() || key.startsWith("$")) continue
                        var value = if (eq < 0) "" else part.substring(eq + 1).trim()
                        if (value.length >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                            value = value.substring(1, value.length - 1)
                        }
                        // Built as a host-only cookie of the request host, because the header
                        // gives no domain.
                        cookies.add(Cookie.Builder().name(key).value(value).domain(url.host).build())
                    }
                }
            }
            return cookies
        }
    }

    companion object {
        /**
         * Used for both connect and read until a setter changes them.
         */
        private const val DEFAULT_TIMEOUT_MILLIS = 10_000L
    }
}
