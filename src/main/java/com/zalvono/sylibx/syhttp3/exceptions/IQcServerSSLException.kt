/*
 * Tags an SSL exception with the kind of server it came from.
 */
package com.zalvono.sylibx.syhttp3.exceptions

interface IQcServerSSLException {
    enum class Type {
        GlobalControlServer,
        RegionalControlServer,
        RelayServer
    }

    val type: Type
}
