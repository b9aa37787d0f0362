/*
 * Wraps an SSLHandshakeException with a server type, prefixing the message with the bracketed type
 * and keeping the original exception.
 */
package com.zalvono.sylibx.syhttp3.exceptions

import javax.net.ssl.SSLHandshakeException

class QcsSSLHandshakeException(
    override val type: IQcServerSSLException.Type,
    val originalException: SSLHandshakeException
) : SSLHandshakeException("[$type]${originalException.message}"), IQcServerSSLException
