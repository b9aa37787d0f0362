/*
 * An X509TrustManager whose client and server checks return without throwing for any chain, and
 * whose accepted-issuer list is empty. A single shared instance is created on the first
 * getInstance call, under a lock on the class.
 */
package com.zalvono.sylibx.syhttp3

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class TrustAllCertsManager private constructor() : X509TrustManager {
    companion object {
        private var sInstance: TrustAllCertsManager? = null

        @JvmStatic
        fun getInstance(): TrustAllCertsManager {
            if (sInstance == null) {
                synchronized(TrustAllCertsManager::class.java) {
                    if (sInstance == null) {
                        sInstance = TrustAllCertsManager()
                    }
                }
            }
            return sInstance ?: throw RuntimeException("can not initialize TrustAllCertsManager")
        }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
    }

    /**
     * Always an empty array, so no issuers are advertised.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return arrayOf()
    }
}
