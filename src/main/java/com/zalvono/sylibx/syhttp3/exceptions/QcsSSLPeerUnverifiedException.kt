/*
 * Wraps an SSLPeerUnverifiedException with a server type, prefixing the message with the bracketed
 * type and keeping the original exception.
 */
package com.zalvono.sylibx.syhttp3.exceptions

import javax.net.ssl.SSLPeerUnverifiedException

class QcsSSLPeerUnverifiedException(
    override val type: IQcServerSSLException.Type,
    val originalException: SSLPeerUnverifiedException,
) : SSLPeerUnverifiedException("[$type]${originalException.message}"), IQcServerSSLException
