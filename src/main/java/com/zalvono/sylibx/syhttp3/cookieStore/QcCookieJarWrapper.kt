package com.zalvono.sylibx.syhttp3.cookieStore

import com.zalvono.sylibx.syhttp3.relay.QuickConnectIdMapper
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

//  Wraps a CookieJar so that cookies for QuickConnect hosts are also saved under the QuickConnect ID host,
//  and cookies stored under the QuickConnect ID host (or <qc-id>.local) are loaded for the original host.
//  The configuration decides whether the original cookies are included and which set takes priority.
class QcCookieJarWrapper(
    private val convertConfig: Config,         // app level, app use Config to configure cookie conversion
    private val cookieJar: CookieJar           // underlying cookie storage
) : CookieJar {

    data class Config @JvmOverloads constructor(
        val includeOriginalCookie: Boolean = true,      // include cookies stored for the original URL
        val preferConvertedCookie: Boolean = true       // prefer converted cookies when original and converted cookies share a name
    )

    companion object {
        @JvmField
        var config: Config = Config()  // sdk level, decides which cookies take priority when merging
    }

    // Unwrap nested wrappers and return the innermost CookieJar.
    fun getOriginalCookieJar(): CookieJar {
        // A wrapper can wrap another wrapper, so this recurses until it reaches a jar that is not
        // a QcCookieJarWrapper.
        return if (cookieJar is QcCookieJarWrapper) {
            cookieJar.getOriginalCookieJar()
        } else {
            cookieJar
        }
    }

    // Load cookies for the original URL, merged with the converted QuickConnect ID cookies.
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        var mainCookies: List<Cookie> = emptyList()     // get from original url

        // load cookies from original
        if (convertConfig.includeOriginalCookie) {
            mainCookies = cookieJar.loadForRequest(url)
        }

        // load cookies from converted default domain
        val qcId = QuickConnectIdMapper.findQuickConnectId(url)
        if (qcId == null) {  // it's not QC domain
            return mainCookies
        }

        val qcIdUrl = newQcIdHttpUrl(url, qcId)
        var subCookies: List<Cookie> = cookieJar.loadForRequest(qcIdUrl)      // get from converted url
        // The .local host is tried only when the plain QuickConnect ID host returns nothing; the
        // two sets are never combined.
        if (subCookies.isEmpty()) {
            // fall back to cookies stored under <qc-id>.local
            val qcIdUrlLocal = newQcIdHttpUrl(url, "${qcId}.local")
            subCookies = cookieJar.loadForRequest(qcIdUrlLocal)
        }

        // change domain to match the requested host
        subCookies = subCookies.map { changeDomain(it, url.host) }

        // The priority flag is read from the shared companion config, not from convertConfig, so
        // one setting applies to every wrapper instance.
        return if (config.preferConvertedCookie) {
            mergeCookies(subCookies, mainCookies)
        } else {
            mergeCookies(mainCookies, subCookies)
        }
    }

    // Save cookies for the original URL and, for QuickConnect hosts, also under the QuickConnect ID host.
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // The original URL is always saved first, whether or not the host maps to a QuickConnect
        // ID.
        cookieJar.saveFromResponse(url, cookies)

        // save cookies to both original and converted url
        val qcId = QuickConnectIdMapper.findQuickConnectId(url)
        if (qcId != null) {
            val qcIdUrl = newQcIdHttpUrl(url, qcId)
            // Saved cookies get the QuickConnect ID as their domain so that the underlying jar
            // accepts them for qcIdUrl, whose host is that ID.
            val convertedCookies = cookies.map { changeDomain(it, qcId) }
            cookieJar.saveFromResponse(qcIdUrl, convertedCookies)
        }
    }

    // Merge cookies from main and sub, by having main as priority.
    private fun mergeCookies(mainCookies: List<Cookie>, subCookies: List<Cookie>): List<Cookie> {
        val mainNames: HashSet<String> = mainCookies.map { it.name }.toHashSet()
        // Cookies are matched by name alone, ignoring domain and path. For example, main [a, b]
        // and sub [b, c] give [a, b, c], where b comes from main.
        val filtered = subCookies.filterNot { it.name in mainNames }
        return mainCookies + filtered
    }

    // Replace the URL host with the given QuickConnect ID.
    private fun newQcIdHttpUrl(httpUrl: HttpUrl, qcId: String): HttpUrl {
        return httpUrl.newBuilder()
            .host(qcId)
            .build()
    }

    // Change domain for a given cookie.
    private fun changeDomain(cookie: Cookie, newDomain: String): Cookie {
        val newCookieBuilder = cookie.newBuilder()
        // This keeps the host-only flag: a host-only cookie stays bound to the exact new host, and
        // a domain cookie still covers its subdomains.
        if (cookie.hostOnly) {
            newCookieBuilder.hostOnlyDomain(newDomain)
        } else {
            newCookieBuilder.domain(newDomain)
        }
        return newCookieBuilder.build()
    }

    // Create a cookie builder from a given cookie.
    private fun Cookie.newBuilder(): Cookie.Builder {
        // The copy carries name, value, expiry, path, domain scope, httpOnly and secure, so
        // changeDomain changes only the domain.
        return Cookie.Builder().also {
            it.name(name)
            it.value(value)
            if (persistent) {
                it.expiresAt(expiresAt)
            }
            it.path(path)
            if (hostOnly) {
                it.hostOnlyDomain(domain)
            } else {
                it.domain(domain)
            }
            if (httpOnly) {
                it.httpOnly()
            }
            if (secure) {
                it.secure()
            }
        }
    }
}
