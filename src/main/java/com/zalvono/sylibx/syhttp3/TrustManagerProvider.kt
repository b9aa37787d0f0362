/*
 * Asks the default TrustManagerFactory, initialised without a key store, for its first
 * X509TrustManager, and returns null when there is none or the factory can not be made.
 */
package com.zalvono.sylibx.syhttp3

import java.security.KeyStore
import java.security.GeneralSecurityException
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Provides the platform's default X509TrustManager (the system CA store).
 */
object TrustManagerProvider {
    @JvmStatic
    fun getX509TrustManager(): X509TrustManager? {
        return try {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore selects the system CA store. The cast picks the init(KeyStore)
            // overload.
            factory.init(null as KeyStore?)
            factory.trustManagers.firstOrNull { it is X509TrustManager } as X509TrustManager?
        } catch (e: GeneralSecurityException) {
            null
        }
    }
}
